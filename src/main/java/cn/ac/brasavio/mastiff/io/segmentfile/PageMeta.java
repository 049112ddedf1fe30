/*
 * Describes one page's bounds as a max and min ValPair plus the half-open row range startPos to
 * startPos + numPairs, serialized as a Hadoop Writable in the order max, min, startPos, numPairs.
 * The static buildSegmentScanMap uses these bounds one level up: for each segment it reads the
 * per-cluster max and min rows through ClusterAccessors and labels the segment Positive when the
 * bounds show every row passes all predicate leaves, Negative when they show no row can pass, and
 * Rough when rows must be scanned. PageMetaSection reuses ScanMode and the same comparison rules
 * for individual pages.
 */
package cn.ac.brasavio.mastiff.io.segmentfile;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.operators.Predicate;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import org.apache.hadoop.io.Writable;

public class PageMeta implements Writable {
  public enum ScanMode {
    Positive, Rough, Negative
  };
  
  /**
   * Bound rows for the page; they stay null until assigned or read, and write needs both set.
   */
  public ValPair max = null;
  public ValPair min = null;
  /**
   * PageMetaSection treats a page as covering positions startPos up to but not including startPos
   * + numPairs.
   */
  public int startPos;
  public int numPairs;
  
  /**
   * segMetas is indexed [segment][cluster]. Entry k of predicateClusters, predicateCols,
   * predicateTypes and constants describes one predicate group, so these arrays must be parallel.
   * A segment's mode stays null when there are no predicates.
   */
  public static ScanMode[] buildSegmentScanMap(PageMeta[][] segMetas,
      List<List<DataType>> clusterTypes, int[] predicateClusters,
      int[][] predicateCols, Predicate.Type[][] predicateTypes,
      Object[][] constants) {
    // One result per segment, filled in segment order.
    ScanMode[] scanmodes = new ScanMode[segMetas.length];
    // Accessor is used to cast the order the of the <min,max> according the predicates
    int numClusters = clusterTypes.size();
    // Separate accessors for max and min, so the same column can be read from both bound rows side
    // by side; each is set up with its cluster's column types.
    ClusterAccessor[] maxAccessors = new ClusterAccessor[numClusters];
    ClusterAccessor[] minAccessors = new ClusterAccessor[numClusters];
    for (int i = 0; i < numClusters; i++) {
      maxAccessors[i] = new ClusterAccessor();
      minAccessors[i] = new ClusterAccessor();
      maxAccessors[i].init(clusterTypes.get(i));
      minAccessors[i].init(clusterTypes.get(i));
    }
    
    // segment scan map supports the "AND" by using the following rule.
    // 
    //      Positive ∩ Positive = Positive
    //      Negative ∩ others   = Negative
    //      Rough    ∩ others   = Rough
    //
    // The result can be refined if the segment scan map can keep the order of the segment
    // 
    for (int segId = 0; segId < segMetas.length; segId++) {
      // the result mode for current <min,max>
      ScanMode mode = null;
      // for each predicate
      for (int predIdx = 0; predIdx < predicateClusters.length; predIdx++) {
        // Re-point both accessors of the predicate's cluster at this segment's bound rows, limited
        // to the predicate's columns.
        int targetCluster = predicateClusters[predIdx];
        maxAccessors[targetCluster].reset(segMetas[segId][targetCluster].max,
            predicateCols[predIdx]);
        minAccessors[targetCluster].reset(segMetas[segId][targetCluster].min,
            predicateCols[predIdx]);
        // for each leaf
        for (int leafIdx = 0; leafIdx < predicateCols[predIdx].length; leafIdx++) {

          // Leaf leafIdx reads its type, constant and column from the same index in the parallel
          // arrays.
          Predicate.Type type = predicateTypes[predIdx][leafIdx];
          Comparable constant = (Comparable) constants[predIdx][leafIdx];
          int targetCol = predicateCols[predIdx][leafIdx];
          ScanMode mode1;
          switch (type) {
            // Example with constant 10: max 5 gives Positive since every value is below 10; min 10
            // gives Negative; min 3 and max 12 give Rough.
            case LT: {
              if (maxAccessors[targetCluster].getWritableObject(targetCol)
                  .compareTo(constant) < 0)
                mode1 = ScanMode.Positive;
              else if (minAccessors[targetCluster].getWritableObject(targetCol)
                  .compareTo(constant) >= 0)
                mode1 = ScanMode.Negative;
              else
                mode1 = ScanMode.Rough;
              break;
            }
            // Same as LT but inclusive: max equal to the constant is still Positive, and only min
            // strictly above it is Negative.
            case LT_EQ: {
              if (maxAccessors[targetCluster].getWritableObject(targetCol)
                  .compareTo(constant) <= 0)
                mode1 = ScanMode.Positive;
              else if (minAccessors[targetCluster].getWritableObject(targetCol)
                  .compareTo(constant) > 0)
                mode1 = ScanMode.Negative;
              else
                mode1 = ScanMode.Rough;
              break;
            }
            // Never Positive: bounds can only rule a segment out, so even min == max == constant
            // leaves it Rough.
            case EQ: {
              if (maxAccessors[targetCluster].getWritableObject(targetCol)
                  .compareTo(constant) < 0
                  || minAccessors[targetCluster].getWritableObject(targetCol)
                      .compareTo(constant) > 0)
                mode1 = ScanMode.Negative;
              else
                mode1 = ScanMode.Rough;
              break;
            }
            // Mirror of LT_EQ: max below the constant rules the segment out, min at or above it
            // proves every row.
            case GT_EQ: {
              if (maxAccessors[targetCluster].getWritableObject(targetCol)
                  .compareTo(constant) < 0)
                mode1 = ScanMode.Negative;
              else if (minAccessors[targetCluster].getWritableObject(targetCol)
                  .compareTo(constant) >= 0)
                mode1 = ScanMode.Positive;
              else
                mode1 = ScanMode.Rough;
              break;
            }
            // Example with constant 10: max 10 gives Negative, min 11 gives Positive, min 4 and
            // max 15 give Rough.
            case GT: {
              if (maxAccessors[targetCluster].getWritableObject(targetCol)
                  .compareTo(constant) <= 0)
                mode1 = ScanMode.Negative;
              else if (minAccessors[targetCluster].getWritableObject(targetCol)
                  .compareTo(constant) > 0)
                mode1 = ScanMode.Positive;
              else
                mode1 = ScanMode.Rough;
              break;
            }
            // Any predicate type other than these five comparisons aborts the whole computation.
            default:
              throw new UnsupportedOperationException(
                  "Do not support other predicate out (>, <, >=, <=, =).");
          }

          // AND operation
          if (mode == null) {
            mode = mode1;
          } else if (mode1 == ScanMode.Negative || mode == ScanMode.Negative) {
            mode = ScanMode.Negative;
          } else if (mode == ScanMode.Positive) {
            mode = mode1;
          }
        }
      }
      // Left null when predicateClusters is empty.
      scanmodes[segId] = mode;
    }
    return scanmodes;
  }
  
  /**
   * Shallow copy: the new PageMeta shares the same max and min ValPair objects.
   */
  public PageMeta duplicate() {
    PageMeta pm = new PageMeta();
    pm.max = this.max;
    pm.min = this.min;
    pm.startPos = this.startPos;
    pm.numPairs= this.numPairs;
    return pm;
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    // New ValPair objects are allocated rather than refilled, so a copy made by duplicate() keeps
    // its old bounds.
    max = new ValPair();
    min = new ValPair();
    max.readFields(in);
    min.readFields(in);
    startPos = in.readInt();
    numPairs = in.readInt();
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // Field order must match readFields exactly.
    max.write(out);
    min.write(out);
    out.writeInt(startPos);
    out.writeInt(numPairs);
  }
}
