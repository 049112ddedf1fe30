/*
 * Configures and submits a Hadoop job in which each map task's QueryShooter filters rows on column
 * 0 of cluster 5 against a greater-than constant. Matching positions then restrict two scans: a
 * grouping scan over columns 0 and 1 of cluster 4 and an aggregation scan over cluster 3. A hash
 * aggregator combines them, and GroupByReduceSinkWriter emits the results. run parses the
 * -predicate value (default 19980801) and stores it in the job configuration. initShooter reads it
 * back and writes it into the shared static predicate constant before building the scan map and
 * the operators. initShooter must precede next, and close releases the segment reader.
 */
package cn.ac.brasavio.mastiff.tpch;

import cn.ac.brasavio.mastiff.MConstants;
import cn.ac.brasavio.mastiff.etl.ETLUtils;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.io.coding.Compression;
import cn.ac.brasavio.mastiff.io.coding.Decoder;
import cn.ac.brasavio.mastiff.io.coding.EnDecode;
import cn.ac.brasavio.mastiff.io.coding.Encoder;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentInputFormat;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentSplit;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.operators.Aggregations;
import cn.ac.brasavio.mastiff.operators.ExprConstantDesc;
import cn.ac.brasavio.mastiff.operators.GroupByOperator;
import cn.ac.brasavio.mastiff.operators.GroupByReduceSinkWriter;
import cn.ac.brasavio.mastiff.operators.MastiffKey;
import cn.ac.brasavio.mastiff.operators.MastiffShooter;
import cn.ac.brasavio.mastiff.operators.OperationException;
import cn.ac.brasavio.mastiff.operators.Predicate;
import cn.ac.brasavio.mastiff.operators.ScanOperator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Query4 extends Configured implements Tool {
  static int grpCluster = 4;
  static Compression.Algorithm grpAlgo = null;
  static Encoder.CodingType grpCT = Encoder.CodingType.RLE;
  /**
   * Group keys are columns 0 and 1 of cluster 4; the run-length coded cluster is read with a null
   * compression algorithm.
   */
  static int grpCols[] = new int[] { 0, 1 };

  static int aggCluster = 3;
  static Compression.Algorithm aggAlgo = Compression.Algorithm.LZO;
  static Encoder.CodingType aggCT = Encoder.CodingType.MV;
  /**
   * Paired by index with aggFuncs: sum of col 0, sum of col 1, avg of col 0, avg of col 1, avg of
   * col 2, count of col 0.
   */
  static int aggCols[] = new int[] { 0, 1, 0, 1, 2, 0 };
  static Aggregations.AggFunction aggFuncs[] = { new Aggregations.SumFunc(), new Aggregations.SumFunc(),
      new Aggregations.AvgFunc(), new Aggregations.AvgFunc(), new Aggregations.AvgFunc(),
      new Aggregations.CountFunc() };
  
  static int predicateCluster = 5;
  static Compression.Algorithm predicateAlgo = Compression.Algorithm.LZO;
  static Encoder.CodingType predicateCT = Encoder.CodingType.MV;
  static int predicateCols[] = new int[] { 0 };
  static Predicate.Type predicateTypes[] = new Predicate.Type[] { Predicate.Type.GT };
  /**
   * Mutable and static: initShooter overwrites this value with the job's predicate, so 19950801
   * never reaches a filter once a shooter has run. Shooters in the same JVM share this one object.
   */
  static Object predicateConstants[] = new Object[] { new IntWritable(19950801) };

  public static class QueryShooter implements MastiffShooter {
    
    Configuration conf;
    FileSystem fs;
    
    SegmentFile.SegmentReader sr;
    List<List<ClusterAccessor.DataType>> clusterSchema;
    ClusterAccessor[] accessors;
    int numClusters;
    
    ExprConstantDesc expr;

    GroupByReduceSinkWriter reducer;

    @Override
    public void close() throws IOException {
      if (sr != null) {
        sr.close();
      }
    }
    
    @Override
    public long getPos() throws IOException {
      return 0;
    }

    @Override
    public float getProgress() throws IOException {
      return 0;
    }

    @Override
    public void initShooter(InputSplit split, JobConf job, Reporter reporter)
        throws IOException {
      SegmentSplit ss = (SegmentSplit) split;
      fs = FileSystem.get(job);
      
      Path segPath = ss.getPath().makeQualified(fs);
      long segOffsets[] = ss.getSegOffsets();
      long segLengths[] = ss.getSegLengths();
      long segPMSOffsets[] = ss.getSegPmsOffsets();
      sr = new SegmentFile.SegmentReader(job, fs, segPath, ss.getSegId(), 512 * 1024,
          segOffsets[0], segLengths[0], segPMSOffsets[0]);
          
      clusterSchema = ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes);
      numClusters = clusterSchema.size();
      accessors = new ClusterAccessor[numClusters];
      for (int i = 0; i < numClusters; ++i) {
        accessors[i] = new ClusterAccessor();
        accessors[i].init(clusterSchema.get(i));
      }
      
      {
        // Reads the value run stored with setPredicateValue and sets it in place on the shared
        // IntWritable, so the descriptor built next uses the job's constant.
        int predicateValue = MastiffMapReduce.getPredicateValue(job);
        ((IntWritable)predicateConstants[0]).set(predicateValue);
        System.out.println("Build scam map predicating " + predicateConstants[0]);
        expr = ETLUtils.generateConstantDesc(predicateCluster, predicateCols, 
            predicateTypes, predicateConstants);
        // The PMS is loaded and the scan map is built from expr before any cluster reader exists;
        // the predicate-cluster readers below are then opened with the true flag.
        sr.loadPMS();
        sr.buildScanMap(expr, accessors);
      }
      
      Predicate predicate = new Predicate(expr, 
          new ClusterAccessor(accessors[predicateCluster]));
      SegmentFile.ClusterReader cr = sr.newClusterReader(predicateCluster, true);
      Decoder predicateClusterDecompressor = EnDecode.getDecoder(-1, 
          accessors[predicateCluster].getFixedLen(), predicateAlgo, 
          predicateCT);
      ScanOperator predicateClusterScanOp = ScanOperator.getScanOperator(
          predicateCT, predicateCluster, 0, cr, -1, 
          predicateClusterDecompressor);
      // This scan yields only rows whose column 0 is greater than the constant; the grouping scan
      // uses it as a position filter.
      predicateClusterScanOp.setPredicate(predicate);
      
      cr = sr.newClusterReader(grpCluster, false);
      Decoder decompressor = EnDecode.getDecoder(-1, 
          accessors[grpCluster].getFixedLen(), grpAlgo, 
          grpCT);
      ScanOperator scanOp = ScanOperator.getScanOperator(
          grpCT, grpCluster, 0, cr, -1, 
          decompressor);
      scanOp.setPosFilter(predicateClusterScanOp);
      
      // A second predicate scan with its own reader, decoder and Predicate, so the aggregation
      // scan's position filter advances separately from the one feeding the grouping scan.
      cr = sr.newClusterReader(predicateCluster, true);
      Decoder predicateClusterDecompressor2 = EnDecode.getDecoder(-1, 
          accessors[predicateCluster].getFixedLen(), predicateAlgo, 
          predicateCT);
      ScanOperator predicateClusterScanOp2 = ScanOperator.getScanOperator(
          predicateCT, predicateCluster, 0, cr, -1, 
          predicateClusterDecompressor2);
      predicateClusterScanOp2.setPredicate(
          new Predicate(expr, new ClusterAccessor(
              accessors[predicateCluster])));
      
      cr = sr.newClusterReader(aggCluster, false);
      Decoder aggDecompressor = EnDecode.getDecoder(-1, 
          accessors[aggCluster].getFixedLen(), aggAlgo, 
          aggCT);
      ScanOperator aggOp = ScanOperator.getScanOperator(
          aggCT, aggCluster, 0, cr, -1, 
          aggDecompressor);
      aggOp.setPosFilter(predicateClusterScanOp2);
      
      // Aggregates are taken from aggOp's aggCols and keys from scanOp's grpCols; both scans are
      // filtered by the same predicate, so their rows stay aligned.
      GroupByOperator grpOp = ETLUtils.generateGroupByOperator(
          aggOp, aggCols, aggCluster, aggFuncs, 
          new ClusterAccessor(accessors[aggCluster]), 
          scanOp, 
          grpCols, grpCluster, new ClusterAccessor(accessors[grpCluster]),
          Aggregations.AggregatorType.HASH);
      
      reducer = new GroupByReduceSinkWriter();
      // Output keys are the grpCols of the grouping cluster, matching the key schema given to the
      // reduce side in run.
      reducer.setKeyProjection(
          new ClusterAccessor(accessors[grpCluster]), grpCols);
      reducer.setOperator(grpOp);
    }

    @Override
    public boolean next(MastiffKey key, BytesWritable value)
        throws IOException {
      try {
        return reducer.next(key, value);
      } catch (OperationException e) {
        throw new IOException(StringUtils.stringifyException(e));
      }
    }

    @Override
    public Configuration getConf() {
      if (conf == null) {
        return new Configuration();
      } else {
        return conf;
      }
    }

    public void setConf(Configuration conf) {
      this.conf = conf;
    }
  }
  
  static int printUsage() {
    System.out
        .println("Query4 [-m <maps>] [-r <reduces>] [-predicate <date>] <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), Query4.class);
    conf.set("mastiff.query.shooter",
        QueryShooter.class.getName());
    MastiffMapReduce.initMastiffReduceJobs(conf, 
        ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes[grpCluster]), 
        grpCols, 
        ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes[aggCluster]), 
        aggCols, aggFuncs);
    MastiffMapReduce.initMastiffJobs(conf);
    
    // Used when -predicate is absent; a given value replaces it in place before the job is
    // configured.
    IntWritable predicate = new IntWritable(19980801);
    List<String> other_args = new ArrayList<String>();
    for (int i = 0; i < args.length; ++i) {
      try {
        if ("-m".equals(args[i])) {
          conf.setNumMapTasks(Integer.parseInt(args[++i]));
        } else if ("-r".equals(args[i])) {
          conf.setNumReduceTasks(Integer.parseInt(args[++i]));
        } else if ("-predicate".equals(args[i])) {
          int predicateValue = Integer.parseInt(args[++i]);
          System.out.println("Predicate values is " + predicateValue);
          predicate.set(predicateValue);
        } else {
          other_args.add(args[i]);
        }
      } catch (NumberFormatException except) {
        System.out.println("ERROR: Integer expected instead of " + args[i]);
        return printUsage();
      } catch (ArrayIndexOutOfBoundsException except) {
        System.out.println("ERROR: Required parameter missing from "
            + args[i - 1]);
        return printUsage();
      }
    }

    if (other_args.size() != 2) {
      System.out.println("ERROR: Wrong number of parameters: "
          + other_args.size() + " instead of 2.");
      return printUsage();
    }

    // The job name carries the predicate's integer value, for example "Query 4 - 19980801".
    conf.setJobName("Query 4 - " + predicate);
    // This is the value each shooter's initShooter reads with getPredicateValue.
    MastiffMapReduce.setPredicateValue(conf, predicate.get());
    // Hands the same cluster, column and GT settings to the job configuration, with the parsed
    // predicate as the only constant, using '|' and ' ' as the final two arguments.
    MastiffMapReduce.initPredicateConfiguration(conf, MConstants.DEFAULT_TABLE_TAG, 
        ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes), 
        new int[] { predicateCluster }, new int[][] { predicateCols }, 
        new Predicate.Type[][] { predicateTypes }, 
        new Object[][] { new Object[] { predicate } }, 
        '|', ' ');
    SegmentInputFormat.setInputPaths(conf, MConstants.DEFAULT_TABLE_TAG, other_args.get(0));
    // The table is described with the full lineitem cluster types, algorithms and coding types,
    // the same schema initShooter uses to build its accessors.
    TPCHCatalog.setTableDesc(conf, MConstants.DEFAULT_TABLE_TAG, TPCHCatalog.lineitemClusterTypes,
        TPCHCatalog.lineitemAlgorithm, TPCHCatalog.lineitemCodingType);
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));
    JobClient.runJob(conf);

    return 0;
  }
  
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new Query4(), args);
    System.exit(res);
  }

}
