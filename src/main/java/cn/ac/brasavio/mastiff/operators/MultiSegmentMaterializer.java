/*
 * Produces rows from an array of segment splits, one split at a time. The constructor builds one
 * accessor per cluster, predicate objects from the job's predicate description (at most two
 * clusters), and the output schema from the materialization description. next opens the first
 * split lazily, and each time the current split's SegmentMaterializer runs dry it advances
 * curSplit and calls initMaterializer, which closes the previous materializer and segment reader
 * before building new ones. Within a split, predicate scan operators yield positions, combined by
 * LOAndOperator for two clusters, that filter the scan operators of the materialized clusters.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.etl.ETLUtils;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.coding.Decoder;
import cn.ac.brasavio.mastiff.io.coding.EnDecode;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile.ClusterReader;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile.SegmentReader;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentSplit;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce.MaterializationDesc;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce.PredicateDesc;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce.TableDesc;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;

public class MultiSegmentMaterializer extends Materializer {
  /**
   * Each element is cast to SegmentSplit in initMaterializer.
   */
  InputSplit[] splits;
  TableDesc tDesc;
  JobConf conf;
  int numClusters;
  /**
   * Template accessors indexed by cluster number; predicates and the per-split materializer each
   * get new ClusterAccessor instances built from these.
   */
  ClusterAccessor[] accessors;
  // predicate
  PredicateDesc predicateDesc = null;
  /**
   * Entry i pairs expression i with the cluster at predicateDesc.predicateClusters[i].
   */
  Predicate[] predicates = null;
  // scan operators
  ScanOperator[] scanOps = null;
  // materialization
  MaterializationDesc materializedDesc = null;
  /**
   * Per-split SegmentMaterializer; null until the first next call, then rebuilt for every split.
   */
  Materializer materializer = null;
  // reporter
  private Reporter reporter = null;
  // states when reading
  private int curSplit = 0;
  ExprDesc expr;
  // materialization output schema
  List<DataType> outputSchema;
  FileSystem fs;
  // segment file reader and cluster reader
  SegmentReader sr = null;
  /**
   * Last cluster reader made by createScanOperator; getProgress reads its page counters.
   */
  ClusterReader cr = null;

  public MultiSegmentMaterializer(InputSplit[] splits, TableDesc tDesc,
                                  JobConf conf) throws IOException {
    this.splits = splits;
    this.tDesc = tDesc;
    this.conf = conf;
    init();
  }

  private void init() throws IOException {
    numClusters = tDesc.clusterTypes.size();
    accessors = new ClusterAccessor[numClusters];
    for (int i = 0; i < numClusters; i++) {
      accessors[i] = new ClusterAccessor();
      accessors[i].init(tDesc.clusterTypes.get(i));
    }

    predicateDesc = MastiffMapReduce.getPredicateDesc(conf, tDesc);
    if (predicateDesc != null) {
      expr = ETLUtils.generateExprDesc(predicateDesc.predicateClusters,
          predicateDesc.predicateCols, predicateDesc.predicateTypes,
          predicateDesc.predicateConstants);

      // The limit is checked here once, so initMaterializer can build its position source from one
      // or two expressions.
      if (expr.getExpressions().size() > 2) {
        throw new UnsupportedOperationException(
          "Mastiff do not support predicate over more than 2 clusters.");
      }
      predicates = new Predicate[expr.getExpressions().size()];
      for (int i = 0; i < predicates.length; i++) {
        predicates[i] = new Predicate((ExprConstantDesc) expr.getExpressions()
            .get(i), new ClusterAccessor(accessors[predicateDesc
            .predicateClusters[i]]));
      }
    }

    materializedDesc = MastiffMapReduce.getMaterializationDesc(conf, tDesc);
    if (materializedDesc == null)
      throw new IOException("No materialization defined.");
      
    // Output width is the total number of projected columns, e.g. colProjs {{0,2},{1}} gives 3
    // fields.
    int numOutputFields = 0;
    for(int[] columns : materializedDesc.colProjs) {
      numOutputFields += columns.length;
    }
      
    DataType[] outputTypes = new DataType[numOutputFields];
    // colMapping[i][j] is the output slot of the j-th projected column of materialized cluster i;
    // e.g. cluster 1 projecting column 2 into slot 0 puts clusterTypes.get(1).get(2) at
    // outputTypes[0].
    for(int i = 0; i < materializedDesc.clusters.length; i++) {
      List<DataType> clusterTypes = tDesc.clusterTypes.get(materializedDesc.clusters[i]);
      for(int j=0; j < materializedDesc.colProjs[i].length; j++) {
        outputTypes[materializedDesc.colMapping[i][j]] = clusterTypes.get(materializedDesc.colProjs[i][j]);
      }
    }
    
    outputSchema = Arrays.asList(outputTypes);
    
    // Indexed by cluster number; initMaterializer fills only the entries of predicate clusters.
    scanOps = new ScanOperator[numClusters];
    
    // Used to qualify each split's path before opening it.
    fs = FileSystem.get(conf);
  }

  @Override
  public void reset() throws OperationException, IOException {
    // Only the current materializer is reset; curSplit is left unchanged.
    if (materializer != null) {
      materializer.reset();
    }
  }

  @Override
  public void close() throws IOException {
    if (materializer != null) {
      materializer.close();
    }
    // The scan map is cleared before the segment reader is closed, in the same order as in
    // initMaterializer.
    if(sr != null) {
      sr.clearScanMap();
      sr.close();
    }
  }

  public float getProgress() throws IOException {
    // Stays 0 until a cluster reader exists, i.e. before the first split is opened.
    float progress = 0.0f;
    if(cr != null) {
      // Example: split index 1 of 4 with page 5 of 10 gives (1 + 0.5) / 4 = 0.375. cr is whichever
      // cluster reader was created last.
      progress = (curSplit + (float)cr.getCurPageId() / cr.getNumPages()) / splits.length;
    }
    return progress;
  }

  public List<DataType> getOutputSchema() {
    return outputSchema;
  }

  public void setReporter(Reporter reporter) {
    this.reporter = reporter;
  }

  /**
   * Builds the operator tree for one split: opens its segment reader, creates predicate scans and
   * a position source, then scan operators for each materialized cluster, and wraps them in a
   * SegmentMaterializer.
   */
  protected void initMaterializer(int splitIdx) throws IOException {
    SegmentSplit ss = (SegmentSplit)splits[splitIdx];
    
    Path segPath = ss.getPath().makeQualified(fs);
    
    long[] segOffsets = ss.getSegOffsets();
    long[] segLengths = ss.getSegLengths();
    long[] segPMSOffsets = ss.getSegPmsOffsets();
    
    // Resources of the previous split are released before the new reader replaces them.
    if(materializer != null) {
      materializer.close();
    }
    if(sr != null) {
      sr.clearScanMap();
      sr.close();
    }
    
    // Only the first entry of the offset, length and PMS offset arrays is passed.
    sr = new SegmentReader(conf, fs, segPath, ss.getSegId(), 
        MastiffMapReduce.getSegmentIOBuffer(conf),
        segOffsets[0], segLengths[0], segPMSOffsets[0]);
    sr.initReporter(reporter);
    // Page metadata is loaded right after opening, before any scan map or cluster reader is set
    // up.
    sr.loadPMS();
    
    // One expression builds the scan map from that expression alone; two build it from the whole
    // ExprDesc.
    if(predicateDesc != null) {
      if(expr.getExpressions().size() == 1) {
        sr.buildScanMap(expr.getExpressions().get(0), accessors);
      } else if(expr.getExpressions().size() == 2) {
        sr.buildScanMap(expr, accessors);
      }
    }
    Operator posOp = null;
    if (predicates != null) {
      int i = 0;
      // Each predicate cluster gets a fresh scan operator with opId 0 carrying its predicate; i
      // ends as the number of predicates.
      for (int predicateCluster : predicateDesc.predicateClusters) {
        scanOps[predicateCluster] = createScanOperator(sr, predicateCluster, 0, reporter);
        scanOps[predicateCluster].setPredicate(predicates[i++]);
      }
      // With one predicate its scan operator is the position source; with two, an LOAndOperator
      // over both scans is.
      switch (i) {
      case 1:
        posOp = scanOps[predicateDesc.predicateClusters[0]];
        break;
      case 2:
        posOp = new LOAndOperator(0,
            scanOps[predicateDesc.predicateClusters[0]], scanOps[predicateDesc.predicateClusters[1]]);
        break;
      default:
        throw new UnsupportedOperationException(
          "Mastiff do not support predicate over more than 2 clusters.");
      }
    }
    
    int numMaterializedClusters = materializedDesc.clusters.length;
    Operator[] mOps = new Operator[numMaterializedClusters];
    
    // Without a predicate every materialized cluster is scanned plainly, with opId equal to its
    // index in mOps.
    if (posOp == null) {
      for (int i = 0; i < numMaterializedClusters; i++) {
        mOps[i] = createScanOperator(sr, materializedDesc.clusters[i], i, reporter);
      }
    } else {
      int numPredicateClusters = predicateDesc.predicateClusters.length;
      // When the single materialized cluster is also the single predicate cluster, the predicate
      // scan itself supplies the values, so no second reader is opened.
      if (numMaterializedClusters == numPredicateClusters &&
          numMaterializedClusters == 1 &&
          predicateDesc.predicateClusters[0] == materializedDesc.clusters[0]) {
        mOps[0] = posOp;
      } else {
        if (numMaterializedClusters > 1) {
          // With several materialized clusters, posOp is wrapped in a DuplicateOperator given that
          // count before it is set as the position filter of each of them.
          posOp = new DuplicateOperator(0, posOp, numMaterializedClusters);
        }
        for (int i = 0; i < numMaterializedClusters; i++) {
          ScanOperator op = createScanOperator(sr, materializedDesc.clusters[i], i, reporter);          
          // A materialized cluster that is also a predicate cluster gets setCachePage(true) on the
          // predicate operator's cluster reader.
          if(scanOps[materializedDesc.clusters[i]] != null) {
            scanOps[materializedDesc.clusters[i]].getClusterReader().setCachePage(true);
          }          
          op.setPosFilter(posOp);
          mOps[i] = op;
        }
      }
    }
    
    // Accessor order matches mOps, so entry i serves materialized cluster i.
    ClusterAccessor[] materializedAccessors = new ClusterAccessor[materializedDesc.clusters.length];
    for(int i = 0; i < materializedAccessors.length; i++) {
      materializedAccessors[i] = new ClusterAccessor(accessors[materializedDesc.clusters[i]]);
    }

    materializer = new SegmentMaterializer(mOps, materializedAccessors, 
        materializedDesc.colProjs, materializedDesc.colMapping);
  }

  @Override
  public boolean next(Row row) throws IOException, OperationException {
    // Once every split is consumed, and also for an empty splits array, false is returned without
    // touching the materializer.
    if(curSplit >= splits.length)
      return false;
    
    // The first call opens split 0.
    if (materializer == null) {
      curSplit = 0;
      initMaterializer(curSplit);
    }
    
    // Loops past splits that yield no rows; e.g. with 3 splits and split 1 empty, the end of split
    // 0 opens split 1, which fails at once, so split 2 is opened.
    while (!materializer.next(row)) {
      // reach the end of current segment
      curSplit++;
      if(curSplit >= splits.length)
        return false;
      
      initMaterializer(curSplit);
    }
    return true;
  }

  /**
   * Each call creates a new cluster reader and overwrites cr; the decoder is chosen from the
   * cluster's fixed length, algorithm and coding type, and -1 is passed as the sorted column.
   */
  private ScanOperator createScanOperator(SegmentReader sr, 
      int clusterIdx, int opId, Reporter reporter) {
    cr = sr.newClusterReader(clusterIdx, false);
    cr.initReporter(reporter);
    Decoder decompressor = EnDecode.getDecoder(-1,
        accessors[clusterIdx].getFixedLen(), tDesc.clusterAlgos[clusterIdx],
        tDesc.clusterCodingTypes[clusterIdx]);
    return ScanOperator.getScanOperator(
        tDesc.clusterCodingTypes[clusterIdx], clusterIdx, opId, cr, -1, decompressor);
  }
}
