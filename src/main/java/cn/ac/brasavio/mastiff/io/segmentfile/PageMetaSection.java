/*
 * Keeps one PageMetaList per cluster, serialized as the cluster count followed by each list, and
 * turns filter expressions into per-page ScanMode arrays keyed by cluster. computeScanMap handles
 * either a single constant comparison expression or an AND of them. Each cluster's pages are
 * classified from their min and max rows with the same rules as PageMeta. For AND over exactly two
 * clusters, ANDScanMap then carries Negative marks between pages whose row ranges nest.
 * setClusterAccessors must be called before computing, and the lists must hold page meta, since
 * getMetaList() is read for every page.
 */
package cn.ac.brasavio.mastiff.io.segmentfile;

import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.io.segmentfile.PageMeta.ScanMode;
import cn.ac.brasavio.mastiff.operators.ExprConstantDesc;
import cn.ac.brasavio.mastiff.operators.ExprDesc;
import cn.ac.brasavio.mastiff.operators.ExprDesc.OP;
import cn.ac.brasavio.mastiff.operators.Predicate;
import cn.ac.brasavio.mastiff.operators.Predicate.Type;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.hadoop.io.Writable;

/**
 * Holds the page meta list of each cluster and computes page scan maps
 * from them.
 */
public class PageMetaSection implements Writable {

  /**
   * Indexed by cluster id, as are accessors.
   */
  PageMetaList[] metaLists = null;
  /**
   * The accessor for a cluster serves as the max-row reader in computeScanMap.
   */
  ClusterAccessor[] accessors;
  /**
   * Passed to every PageMetaList created in readFields, so it must match how the section was
   * written.
   */
  private boolean withPageMeta;

  public PageMetaSection(boolean withPageMeta) {
    this.withPageMeta = withPageMeta;
  }

  public void setPageMetaLists(PageMetaList[] metaLists) {
    this.metaLists = metaLists;
  }

  public PageMetaList[] getPageMetaLists() {
    return metaLists;
  }

  public void setClusterAccessors(ClusterAccessor[] accessors) {
    this.accessors = accessors;
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    int length = in.readInt();
    metaLists = new PageMetaList[length];
    for (int i = 0; i < length; i++) {
      metaLists[i] = new PageMetaList(withPageMeta);
      metaLists[i].readFields(in);
    }
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(metaLists.length);
    for (int i = 0; i < metaLists.length; i++) {
      metaLists[i].write(out);
    }
  }

  /**
   * Returns cluster id to page modes, or null for operators other than AND. Every AND child is
   * cast to ExprConstantDesc, and two children on the same cluster leave only the later one's map
   * because HashMap.put replaces the entry.
   */
  public Map<Integer, ScanMode[]> computeScanMap(ExprDesc expr) {
    Map<Integer, ScanMode[]> map = new HashMap<Integer, ScanMode[]>();

    if (expr instanceof ExprConstantDesc) {
      ScanMode[] sm = computeScanMap((ExprConstantDesc) expr);
      map.put(((ExprConstantDesc) expr).getCluster(), sm);
      return map;
    } else if (expr.getOP() == OP.AND) {
      List<ExprDesc> expressions = expr.getExpressions();
      for (ExprDesc desc : expressions) {
        ScanMode[] sm = computeScanMap((ExprConstantDesc) desc);
        map.put(((ExprConstantDesc) desc).getCluster(), sm);
      }
      return ANDScanMap(map);
    } else {
      return null;
    }
  }

  /**
   * Uses the stored accessor for max rows and builds a second one from it for min rows, so one
   * page's bounds can be read together.
   */
  private ScanMode[] computeScanMap(ExprConstantDesc expr) {
    ClusterAccessor caMax = accessors[expr.getCluster()];
    ClusterAccessor caMin = new ClusterAccessor(caMax);
    // The set limits what reset decodes to the columns this expression touches.
    Set<Integer> relatedCols = new HashSet<Integer>();
    List<Integer> cols = expr.getColumns();
    for (int col : cols) {
      relatedCols.add(col);
    }
    List<Type> predicates = expr.getPredicates();
    List<Object> constants = expr.getConstants();
    int predicateSize = predicates.size();

    PageMetaList pml = metaLists[expr.getCluster()];
    // One mode per page, in the order of the cluster's page list.
    ScanMode[] scanMap = new ScanMode[pml.getMetaList().size()];

    List<PageMeta> pmList = pml.getMetaList();
    int i = 0;
    for (PageMeta pm : pmList) {
      caMax.reset(pm.max, relatedCols);
      caMin.reset(pm.min, relatedCols);

      ScanMode mode = null;
      for (int j = 0; j < predicateSize; j++) {

        Predicate.Type type = predicates.get(j);
        Comparable constant = (Comparable) constants.get(j);
        // The columns, predicates and constants lists are parallel: leaf j compares column
        // cols.get(j) with constant j.
        int targetCol = cols.get(j).intValue();
        ScanMode mode1;
        switch (type) {
          case LT: {
            if (caMax.getWritableObject(targetCol).compareTo(constant) < 0)
              mode1 = ScanMode.Positive;
            else if (caMin.getWritableObject(targetCol).compareTo(constant) >= 0)
              mode1 = ScanMode.Negative;
            else
              mode1 = ScanMode.Rough;
            break;
          }
          case LT_EQ: {
            if (caMax.getWritableObject(targetCol).compareTo(constant) <= 0)
              mode1 = ScanMode.Positive;
            else if (caMin.getWritableObject(targetCol).compareTo(constant) > 0)
              mode1 = ScanMode.Negative;
            else
              mode1 = ScanMode.Rough;
            break;
          }
          case EQ: {
            if (caMax.getWritableObject(targetCol).compareTo(constant) < 0
                || caMin.getWritableObject(targetCol).compareTo(constant) > 0)
              mode1 = ScanMode.Negative;
            else
              mode1 = ScanMode.Rough;
            break;
          }
          case GT_EQ: {
            if (caMax.getWritableObject(targetCol).compareTo(constant) < 0)
              mode1 = ScanMode.Negative;
            else if (caMin.getWritableObject(targetCol).compareTo(constant) >= 0)
              mode1 = ScanMode.Positive;
            else
              mode1 = ScanMode.Rough;
            break;
          }
          case GT: {
            if (caMax.getWritableObject(targetCol).compareTo(constant) <= 0)
              mode1 = ScanMode.Negative;
            else if (caMin.getWritableObject(targetCol).compareTo(constant) > 0)
              mode1 = ScanMode.Positive;
            else
              mode1 = ScanMode.Rough;
            break;
          }
          default:
            throw new UnsupportedOperationException(
                "Do not support other predicate out (>, <, >=, <=, =).");
        }

        // AND operation
        if (mode == null) {
          mode = mode1;
        } else if (mode == ScanMode.Positive) {
          mode = mode1;
        } else if (mode == ScanMode.Rough && mode1 == ScanMode.Negative) {
          mode = mode1;
        }
      }
      // Left null when the expression has no predicates.
      scanMap[i] = mode;
      i++;
    }
    return scanMap;
  }

  /**
   * Marks pages as Negative across two clusters' scan maps where overlapping
   * page ranges are Negative in the other map. Only applied when the map
   * holds exactly two clusters.
   */
  private Map<Integer, ScanMode[]> ANDScanMap(Map<Integer, ScanMode[]> map) {
    // With any other number of clusters the map is returned unchanged.
    if (map.size() == 2) {
      // HashMap iteration order decides which cluster is treated as left.
      Iterator<Entry<Integer, ScanMode[]>> iter = map.entrySet().iterator();
      Map.Entry<Integer, ScanMode[]> entry = iter.next();
      int leftCluster = entry.getKey().intValue();
      ScanMode[] leftScanMap = entry.getValue();
      List<PageMeta> leftPML = metaLists[leftCluster].getMetaList();
      entry = iter.next();
      int rightCluster = entry.getKey().intValue();
      ScanMode[] rightScanMap = entry.getValue();
      List<PageMeta> rightPML = metaLists[rightCluster].getMetaList();
      // Walks both page lists in step like a merge, so each list must be in ascending startPos
      // order and hold at least one page.
      int li = 0, ri = 0;
      int lBeginPos = leftPML.get(li).startPos;
      int lEndPos = lBeginPos + leftPML.get(li).numPairs;
      int rBeginPos = rightPML.get(ri).startPos;
      int rEndPos = rBeginPos + rightPML.get(ri).numPairs;
      while (li < leftScanMap.length && ri < rightScanMap.length) {
        boolean moveLeft = false;
        boolean moveRight = false;
        // Left starts later. If it ends within the right page, it is fully covered, so a Negative
        // right page makes it Negative. Example: right 0 to 100 Negative, left 40 to 80 becomes
        // Negative. If the left page runs past the right page's end, only the right side advances.
        if (lBeginPos > rBeginPos) {
          if (lEndPos <= rEndPos) {
            compareAndSet(rightScanMap, ri, leftScanMap, li);
            moveLeft = true;
            if (lEndPos == rEndPos)
              moveRight = true;
          } else {
            moveRight = true;
          }
        } else if (lBeginPos == rBeginPos) {
          if (lEndPos < rEndPos) {
            compareAndSet(rightScanMap, ri, leftScanMap, li);
            moveLeft = true;
          } else if (lEndPos == rEndPos) {
            compareAndSetEach(leftScanMap, li, rightScanMap, ri);
            moveRight = true;
            moveLeft = true;
          } else {
            compareAndSet(leftScanMap, li, rightScanMap, ri);
            moveRight = true;
          }
        } else {
          if (lEndPos < rEndPos) {
            moveLeft = true;
          } else {
            compareAndSet(leftScanMap, li, rightScanMap, ri);
            moveRight = true;
            if (lEndPos == rEndPos)
              moveLeft = true;
          }
        }
        // Bounds are refreshed only while the index is in range; the loop stops once either list
        // is used up.
        if (moveLeft) {
          li++;
          if (li < leftScanMap.length) {
            lBeginPos = leftPML.get(li).startPos;
            lEndPos = lBeginPos + leftPML.get(li).numPairs;
          }
        }
        if (moveRight) {
          ri++;
          if (ri < rightScanMap.length) {
            rBeginPos = rightPML.get(ri).startPos;
            rEndPos = rBeginPos + rightPML.get(ri).numPairs;
          }
        }
      }
    }
    return map;
  }

  /**
   * One-way: copies only Negative from source to target and leaves other target modes alone.
   */
  static void compareAndSet(ScanMode[] source, int si, ScanMode[] target, int ti) {
    if (source[si] == ScanMode.Negative) {
      target[ti] = ScanMode.Negative;
    }
  }

  /**
   * Two-way: if either side is Negative, both end Negative; otherwise neither changes.
   */
  static void compareAndSetEach(ScanMode[] source, int si, ScanMode[] target, int ti) {
    if (source[si] == ScanMode.Negative) {
      target[ti] = ScanMode.Negative;
    }
    if (target[ti] == ScanMode.Negative) {
      source[si] = ScanMode.Negative;
    }
  }
}
