/*
 * Runs a map-side group-by and aggregation over every segment listed in a segment-file split and
 * hands the results out as key/value pairs. initShooter opens the first segment and builds an
 * operator tree. Optional predicate scans over one or two clusters yield row positions (two are
 * joined by LOAndOperator), and those positions filter the group-by and aggregation scans, which
 * feed a GroupByOperator behind a GroupByReduceSinkWriter. next drains the writer; when a segment
 * runs dry it opens the next one, gives every recorded scan operator a fresh cluster reader from
 * the new segment reader, and resets the tree. The fields sr and cr are shared state that is
 * replaced per segment.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.etl.ETLUtils;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.io.coding.Decoder;
import cn.ac.brasavio.mastiff.io.coding.EnDecode;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentSplit;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.StringUtils;

public class CommonAggregationShooter implements MastiffShooter {
  Configuration conf;
  JobConf jobConf;
  FileSystem fs;
  Path segPath;
  SegmentFile.SegmentReader sr;
  Reporter reporter;
  int ioBufSize;
  boolean withPageMeta;

  /**
   * Passed unchanged to every SegmentReader opened for this split.
   */
  int segmentId;

  MastiffMapReduce.TableDesc desc = null;
  ClusterAccessor[] accessors;
  int numClusters;

  ExprDesc expr;
  GroupByReduceSinkWriter reducer;

  Operator rootOp;

  SegmentFile.ClusterReader cr;

  /**
   * Every scan operator built by createScanOperator, kept so resetAllScanOps can rebind each of
   * them to the next segment's reader.
   */
  List<ScanOperator> allScanOps = new ArrayList<ScanOperator>();

  int numSegs;
  int curSegIdx;
  /**
   * Parallel arrays indexed by segment index; numSegs is the length of segOffsets.
   */
  long[] segOffsets;
  long[] segLengths;
  long[] segPMSOffsets;


  @Override
  public void close() throws IOException {
    if (null != sr) {
      sr.clearScanMap();
      sr.close();
      sr = null;
    }
  }

  @Override
  public long getPos() throws IOException {
    // Always 0; progress is reported through getProgress instead.
    return 0;
  }

  @Override
  public float getProgress() throws IOException {
    // Whole segments done plus the fraction of the current one, read from cr, the last cluster
    // reader created; e.g. curSegIdx 1 of 4 segments at page 5 of 10 gives 0.25 + 5/40 = 0.375.
    return (float) curSegIdx / numSegs +
            (float) cr.getCurPageId() / (cr.getNumPages() * numSegs);
  }

  /**
   * Replaces the segment reader with one bounded by the offset, length and PMS offset of segIdx,
   * then builds its scan map from the predicate. One expression is passed alone, two are passed as
   * the whole ExprDesc, and any other count, including zero, throws.
   */
  private void initSegment(int segIdx) throws IOException {
    if (null != sr) {
      sr.clearScanMap();
      sr.close();
      sr = null;
    }
    sr = new SegmentFile.SegmentReader(jobConf, fs, segPath,
            segmentId, ioBufSize,
            segOffsets[segIdx], segLengths[segIdx], segPMSOffsets[segIdx], withPageMeta);
    sr.initReporter(reporter);

    sr.loadPMS();

    if (null != expr) {
      if (expr.getExpressions().size() == 1) {
        sr.buildScanMap(expr.getExpressions().get(0), accessors);
      } else if (expr.getExpressions().size() == 2) {
        sr.buildScanMap(expr, accessors);
      } else {
        throw new UnsupportedOperationException("Mastiff do not support predicate over more than 2 clusters.");
      }
    }
  }

  @Override
  public void initShooter(InputSplit split, JobConf job, Reporter reporter)
          throws IOException {
    this.jobConf = job;
    this.fs = FileSystem.get(job);
    this.reporter = reporter;

    SegmentSplit ss = (SegmentSplit) split;
    this.segPath = ss.getPath().makeQualified(fs);
    this.segOffsets = ss.getSegOffsets();
    this.segLengths = ss.getSegLengths();
    this.segPMSOffsets = ss.getSegPmsOffsets();
    this.segmentId = ss.getSegId();

    // Segment count comes from the offsets array; the length and PMS arrays are read at the same
    // indices.
    this.numSegs = segOffsets.length;
    this.curSegIdx = 0;

    this.ioBufSize = MastiffMapReduce.getSegmentIOBuffer(job);
    this.withPageMeta = MastiffMapReduce.getReadMastiffPageMeta(job);

    desc = MastiffMapReduce.getTableDesc(job, ss.getTag());
    if (null == desc) {
      throw new IOException("No table defined in current query. Please check it.");
    }
    // One accessor per cluster, indexed by cluster index; later copies are taken with new
    // ClusterAccessor(...).
    this.numClusters = desc.clusterTypes.size();
    this.accessors = new ClusterAccessor[numClusters];
    for (int i = 0; i < numClusters; i++) {
      accessors[i] = new ClusterAccessor();
      accessors[i].init(desc.clusterTypes.get(i));
    }

    MastiffMapReduce.PredicateDesc predicateDesc = MastiffMapReduce.getPredicateDesc(job, desc);
    if (null != predicateDesc) {
      expr = ETLUtils.generateExprDesc(predicateDesc.predicateClusters,
              predicateDesc.predicateCols, predicateDesc.predicateTypes,
              predicateDesc.predicateConstants);
    }
    // Segment 0 must be open here, because createScanOperator asks sr for cluster readers.
    initSegment(curSegIdx);

    Predicate[] predicates = null;
    if (expr != null && expr.getExpressions().size() > 0) {
      predicates = new Predicate[expr.getExpressions().size()];
      for (int i = 0; i < predicates.length; i++) {
        // Predicate i pairs with predicateClusters[i] and gets its own accessor copy; each
        // expression must be an ExprConstantDesc or the cast fails.
        predicates[i] = new Predicate((ExprConstantDesc) expr.getExpressions().get(i),
                new ClusterAccessor(accessors[predicateDesc.predicateClusters[i]]));
      }
    }

    Operator posOp = null;
    ScanOperator[] scanOps = new ScanOperator[ numClusters ];

    if (null != predicates) {
      int i = 0;
      for (int predicateCluster : predicateDesc.predicateClusters) {
        // Predicate scans use opId 0 and are stored in scanOps by cluster index, so later code can
        // tell whether a group or aggregation cluster is also a predicate cluster.
        scanOps[predicateCluster] = createScanOperator(predicateCluster, 0, reporter);
        scanOps[predicateCluster].setPredicate(predicates[i]);
        i++;
      }
      // i now counts the predicates. One predicate scan is the position source by itself; two are
      // combined by LOAndOperator.
      if (i == 1) {
        posOp = scanOps[predicateDesc.predicateClusters[0]];
      } else if (i == 2) {  //common predicate evaluation
        posOp = new LOAndOperator(0,
                scanOps[predicateDesc.predicateClusters[0]],
                scanOps[predicateDesc.predicateClusters[1]]);
      } else {
        throw new UnsupportedOperationException("Mastiff do not support predicate over more than 2 clusters.");
      }
    }

    MastiffMapReduce.GroupByMapSideDesc grpDesc = MastiffMapReduce.getGroupByMapSideDesc(job);

    Operator grpScanOp = null;
    Operator aggScanOp = null;
    // With no predicate, the group scan uses opId 0 and the aggregation scan opId 1. When group
    // columns exist and share the aggregation cluster, only grpScanOp is built and aggScanOp stays
    // null.
    if (null == posOp) {
      if (grpDesc.grpCols != null) {
        grpScanOp = createScanOperator(grpDesc.grpCluster, 0, reporter);
      }
      if (grpDesc.grpCols == null || grpDesc.grpCluster != grpDesc.aggCluster) {
        aggScanOp = createScanOperator(grpDesc.aggCluster, 1, reporter);
      }
    } else {
      int numPredicates = predicateDesc.predicateClusters.length;
      if (numPredicates == 1) {
        int predicateCluster = predicateDesc.predicateClusters[0];
        if (grpDesc.grpCols == null || grpDesc.grpCluster == grpDesc.aggCluster) {
          // When the predicate, group and aggregation clusters are all the same, the predicate
          // scan is reused as the aggregation scan.
          if (predicateCluster == grpDesc.aggCluster)  //predicate, grpby, agg over same cluster
            aggScanOp = posOp;
          else {
            aggScanOp = createScanOperator(grpDesc.aggCluster, 1, reporter);
            ((ScanOperator) aggScanOp).setPosFilter(posOp);
          }
          //groupby after predicate
          if (grpDesc.grpCols != null)
            grpScanOp = aggScanOp;
        } else { //grpby and aggregation over different clusters seperately
          // For a predicate cluster that is also read as a group or aggregation cluster, the
          // predicate scan's cluster reader is switched to page caching.
          grpScanOp = createScanOperator(grpDesc.grpCluster, 0, reporter);
          if (scanOps[grpDesc.grpCluster] != null) {  //grpcol = predicate col
          scanOps[grpDesc.grpCluster].getClusterReader().setCachePage(true);
        }
        aggScanOp = createScanOperator(grpDesc.aggCluster, 1, reporter);
        if (scanOps[grpDesc.aggCluster] != null) {
          scanOps[grpDesc.aggCluster].getClusterReader().setCachePage(true);
        }
        // posOp feeds both the group-by scan and the aggregation scan
        posOp = new DuplicateOperator(0,posOp, 2);
        ((ScanOperator) grpScanOp).setPosFilter(posOp);
        ((ScanOperator) aggScanOp).setPosFilter(posOp);
      }
    } else {
      // With two predicates, the aggregation scan is always filtered by the AND-ed positions.
      aggScanOp = createScanOperator(grpDesc.aggCluster, 1, reporter);
      if (scanOps[grpDesc.aggCluster] != null) {          //column->aggcol->filter
        scanOps[grpDesc.aggCluster].getClusterReader().setCachePage(true);
      }

      if (grpDesc.grpCols == null) {
        ((ScanOperator) aggScanOp).setPosFilter(posOp);
      } else {
        grpScanOp = createScanOperator(grpDesc.grpCluster, 0, reporter);
        if (scanOps[grpDesc.grpCluster] != null) {
          scanOps[grpDesc.grpCluster].getClusterReader().setCachePage(true);
        }

        // Two consumers read the same positions, so they are duplicated twice, once for each scan.
        posOp = new DuplicateOperator(0,posOp, 2);
        ((ScanOperator) aggScanOp).setPosFilter(posOp);
        ((ScanOperator) grpScanOp).setPosFilter(posOp);
      }
    }
  }

  GroupByOperator grpOp;
  reducer = new GroupByReduceSinkWriter();

  // With no group scan, the operator aggregates the aggregation cluster alone.
  if (null == grpScanOp) {
    grpOp = ETLUtils.generateGroupByOperator(aggScanOp, grpDesc.aggCols, grpDesc.aggCluster, grpDesc.aggFuncs, new ClusterAccessor(accessors[grpDesc.aggCluster]), grpDesc.aggType);
  } else {
    // An optional key evaluator class from the job. When it is absent, the reducer's key
    // projection is told so through ee == null.
    Class<? extends ExpressionEvaluator> eeClz = MastiffMapReduce.getGroupByKeyEvaluator(job);
    ExpressionEvaluator ee = null;
    if (eeClz != null) {
      ee = ReflectionUtils.newInstance(eeClz, job);
    }
    grpOp =
            ETLUtils.generateGroupByOperator(aggScanOp, grpDesc.aggCols, grpDesc.aggCluster, grpDesc.aggFuncs, new ClusterAccessor(accessors[grpDesc.aggCluster]),
                    grpScanOp, grpDesc.grpCols, grpDesc.grpCluster, new ClusterAccessor(accessors[grpDesc.grpCluster]), ee, grpDesc.aggType);
    reducer.setKeyProjection(new ClusterAccessor(accessors[grpDesc.grpCluster]), grpDesc.grpCols, ee == null);
  }

  reducer.setOperator(grpOp);

  // next resets this root whenever it moves to a new segment.
  rootOp = grpOp;
}

  /**
   * Opens a new reader on the current sr, which also replaces cr. The decoder is chosen from the
   * cluster's fixed length, algorithm and coding type, and the scan is recorded in allScanOps.
   */
  private ScanOperator createScanOperator(int clusterIdx, int opId, Reporter reporter) {
    cr = sr.newClusterReader(clusterIdx, false);
    cr.initReporter(reporter);
    Decoder decompressor = EnDecode.getDecoder(-1,
            accessors[clusterIdx].getFixedLen(),
            desc.clusterAlgos[clusterIdx],
            desc.clusterCodingTypes[clusterIdx]);
    ScanOperator scanOp = ScanOperator.getScanOperator(desc.clusterCodingTypes[clusterIdx], clusterIdx, opId, cr, -1, decompressor);
    allScanOps.add(scanOp);
    return scanOp;
  }

  /**
   * Gives each recorded scan a reader from the current sr for the same cluster, keeping its
   * page-cache setting; cr ends as the last reader made.
   */
  private void resetAllScanOps(Reporter reporter) {
    for (ScanOperator scanOp : allScanOps) {
      int clusterIdx = scanOp.getClusterIdx();
      cr = sr.newClusterReader(clusterIdx, scanOp.getClusterReader().isPageCached());
      cr.initReporter(reporter);
      scanOp.setClusterReader(cr);
    }
  }


  @Override
  public boolean next(MastiffKey key, BytesWritable value) throws IOException {
    try {
      boolean success = reducer.next(key, value);
      if (success)
        return true;
      while (!success && ++curSegIdx < numSegs) {
        // Order matters: the new sr must exist before scans are rebound to it, and the tree is
        // reset only after its readers have been swapped.
        initSegment(curSegIdx);
        resetAllScanOps(reporter);
        rootOp.reset();
        success = reducer.next(key, value);
      }
      return success;
    } catch (OperationException e) {
      throw new IOException(StringUtils.stringifyException(e));
    }
  }


  @Override
  public Configuration getConf() {
    // When unset, a new default Configuration is returned on each call and is not stored.
    if (conf == null)
      return new Configuration();
    else
      return conf;
  }


  public void setConf(Configuration conf) {
    this.conf = conf;
  }
}
