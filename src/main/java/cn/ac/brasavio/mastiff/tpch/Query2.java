/*
 * Runs a MapReduce job that counts lineitem rows grouped by column 0 of cluster 5, keeping only
 * rows where that column exceeds an int predicate. run() parses options and stores the predicate
 * with MastiffMapReduce.setPredicateValue. It also records QueryShooter as the shooter class and
 * configures the reduce side. On the map side, initShooter reads the predicate back and builds a
 * scan map from the segment. It then chains a filtered scan of cluster 5 into a hash group-by, and
 * next() pulls the grouped output from a GroupByReduceSinkWriter.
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

public class Query2 extends Configured implements Tool {
  static int grpCluster = 1; // l_suppkey
  static Compression.Algorithm grpAlgo = null; // no compression
  static Encoder.CodingType grpCT = Encoder.CodingType.MV;
  /**
   * Column index 1 within cluster 1, used both as the map-side group key and as the reduce-side
   * key.
   */
  static int[] grpCols = new int[] { 1 };
  static Aggregations.AggFunction aggFuncs[] = new Aggregations.AggFunction[] { new Aggregations.CountFunc() };

  static int predicateCluster = 5; // l_shipdate
  /**
   * Both decoders are built with a null algorithm and MV coding, from predicateAlgo/predicateCT
   * and grpAlgo/grpCT.
   */
  static Compression.Algorithm predicateAlgo = null;
  static Encoder.CodingType predicateCT = Encoder.CodingType.MV;
  /**
   * Column 0 of cluster 5, compared with GT against predicateConstants[0].
   */
  static int[] predicateCols = new int[] { 0 };
  static Predicate.Type predicateTypes[] = new Predicate.Type[] { Predicate.Type.GT };
  /**
   * Shared and mutable. -predicate overwrites this IntWritable in place in the client, and
   * initShooter sets it from the job's predicate value in each map JVM.
   */
  static Object predicateConstants[] = new Object[] { new IntWritable(19920801) };

  /**
   * All fields are set in initShooter, which must run before next(). close() checks sr for null.
   */
  public static class QueryShooter implements MastiffShooter {
    Configuration conf;

    FileSystem fs;
    SegmentFile.SegmentReader sr;
    List<List<ClusterAccessor.DataType>> clusterSchema;
    ClusterAccessor accessors[];
    int numClusters;
    ExprConstantDesc expr;
    GroupByReduceSinkWriter reducer;

    @Override
    public void close() throws IOException {
      if (sr != null)
        sr.close();
    }

    @Override
    public long getPos() throws IOException {
      return 0;
    }

    @Override
    public float getProgress() throws IOException {
      // Always 0. The cluster readers are locals in initShooter, so no page position is kept here.
      return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void initShooter(InputSplit split, JobConf job, Reporter reporter)
        throws IOException {
      // Any split that is not a SegmentSplit fails here with ClassCastException.
      SegmentSplit ss = (SegmentSplit) split;
      fs = FileSystem.get(job);
      Path segPath = ss.getPath().makeQualified(fs);
      long[] segOffsets = ss.getSegOffsets();
      long[] segLengths = ss.getSegLengths();
      long[] segPMSOffsets = ss.getSegPmsOffsets();

      // Only the first segment of the split is read. 512 * 1024 here versus 2 * 1024 * 1024 in Query1.
      sr = new SegmentFile.SegmentReader(job, fs, segPath, ss.getSegId(), 512 * 1024,
           segOffsets[0], segLengths[0], segPMSOffsets[0]);

      // One accessor per lineitem cluster, because buildScanMap takes the whole array.
      clusterSchema = ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes);
      numClusters = clusterSchema.size();
      accessors = new ClusterAccessor[numClusters];
      for (int i = 0; i < numClusters; i++) {
        accessors[i] = new ClusterAccessor();
        accessors[i].init(clusterSchema.get(i));
      }

      // The value run() stored with setPredicateValue, so -predicate reaches every map JVM.
      ((IntWritable) predicateConstants[0]).set(MastiffMapReduce.getPredicateValue(job));
      // Built after the constant is set, so the expression carries the job's predicate value.
      expr = ETLUtils.generateConstantDesc(predicateCluster, predicateCols,
          predicateTypes, predicateConstants);

      sr.loadPMS();
      sr.buildScanMap(expr, accessors);
      Predicate predicate = new Predicate(expr, new ClusterAccessor(
          accessors[predicateCluster]));
      // The reader for cluster 5. The variable is reassigned to cluster 1 below, but this reader
      // stays held by predicateClusterScanOp.
      SegmentFile.ClusterReader cr = sr.newClusterReader(predicateCluster, false);
      Decoder predicateClusterDecompressor = EnDecode.getDecoder(-1,
          accessors[predicateCluster].getFixedLen(), predicateAlgo,
          predicateCT);

      ScanOperator predicateClusterScanOp = ScanOperator.getScanOperator(
          predicateCT, predicateCluster, 0, cr, -1,
          predicateClusterDecompressor);
      // Only the cluster 5 scan carries the predicate.
      predicateClusterScanOp.setPredicate(predicate);

      cr = sr.newClusterReader(grpCluster, false);
      Decoder decompressor = EnDecode.getDecoder(-1,
          accessors[grpCluster].getFixedLen(), grpAlgo, grpCT);
      ScanOperator scanOp = ScanOperator.getScanOperator(grpCT, grpCluster, 0,
          cr, -1, decompressor);
      // The filtered cluster 5 scan reaches the grouped cluster 1 scan only through setPosFilter.
      // Removing this call would count rows without the predicate.
      scanOp.setPosFilter(predicateClusterScanOp);

      // Hash group-by over cluster 1 column 1 with the count aggregate, fed by the
      // position-filtered scan.
      GroupByOperator grpOp = ETLUtils.generateGroupByOperator(scanOp, grpCols,
          grpCluster, aggFuncs, new ClusterAccessor(accessors[grpCluster]),
          scanOp, grpCols, grpCluster, new ClusterAccessor(
              accessors[grpCluster]), Aggregations.AggregatorType.HASH);

      // Projects key columns from grpCols. next() pulls grouped key/value pairs through this
      // writer.
      reducer = new GroupByReduceSinkWriter();
      reducer.setKeyProjection(new ClusterAccessor(accessors[grpCluster]),
          grpCols);
      reducer.setOperator(grpOp);
    }

    @Override
    public boolean next(MastiffKey key, BytesWritable value) throws IOException {
      try {
        // OperationException is rethrown as IOException with its stack text, since next may only
        // throw IOException.
        return reducer.next(key, value);
      } catch (OperationException e) {
        throw new IOException(StringUtils.stringifyException(e));
      }
    }

    @Override
    public Configuration getConf() {
      if (conf == null)
        return new Configuration();
      else
        return conf;
    }

    public void setConf(Configuration conf) {
      this.conf = conf;
    }
  }

  /**
   * Prints the usage line and generic Hadoop options. The -1 is returned from run() as the exit
   * code.
   */
  static int printUsage() {
    System.out
        .println("Query2 [-m <maps>] [-r <reduces>] [-predicate <date>] <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  @Override
  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), Query2.class);

    // A fixed name that does not include the predicate. The concatenation yields "select
    // l_suppkey, count(l_suppke...l_suppkey(1/1".
    conf.setJobName("select l_suppkey, count(l_suppke"+"..."+"l_suppkey(1/1");
    conf.set("mastiff.query.shooter", QueryShooter.class.getName());


    // Reduce-side key schema and columns use cluster 1 and grpCols, matching the map-side
    // grouping.
    MastiffMapReduce.initMastiffReduceJobs(conf,
        ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes[grpCluster]),
        grpCols, ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes[grpCluster]),
        grpCols, aggFuncs );


    MastiffMapReduce.initMastiffJobs(conf);
    List<String> other_args = new ArrayList<String>();
    // Each option consumes its value with ++i, and anything unrecognized is collected as a
    // positional argument.
    for (int i = 0; i < args.length; ++i) {
      try {
        if ("-m".equals(args[i])) {
          conf.setNumMapTasks(Integer.parseInt(args[++i]));
        } else if ("-r".equals(args[i])) {
          conf.setNumReduceTasks(Integer.parseInt(args[++i]));
        } else if ("-predicate".equals(args[i])) {
          // Writes straight into the shared constant. For example, -predicate 19950101 makes it
          // 19950101, and without the option it stays 19920801.
          IntWritable writable = (IntWritable) predicateConstants[0];
          writable.set(Integer.parseInt(args[++i]));
        } else {
          other_args.add(args[i]);
        }
      } catch (NumberFormatException except) {
        System.out.println("ERROR: Integer expected instead of " + args[i]);
        return printUsage();
      } catch (ArrayIndexOutOfBoundsException except) {
        // For args {"-r"}, args[1] throws and args[i - 1] names "-r".
        System.out.println("ERROR: Required parameter missing from "
            + args[i - 1]);
        return printUsage();
      }
    }

    // Make sure there are exactly 2 parameters left.
    if (other_args.size() != 2) {
      System.out.println("ERROR: Wrong number of parameters: "
          + other_args.size() + " instead of 2.");
      return printUsage();
    }

    // Stores the current constant, default or parsed, so that initShooter in each map task can
    // read it.
    MastiffMapReduce.setPredicateValue(conf, ((IntWritable) predicateConstants[0]).get());
    // Passes the predicateConstants array itself, holding the same IntWritable that -predicate
    // modified.
    MastiffMapReduce.initPredicateConfiguration(conf,
        MConstants.DEFAULT_TABLE_TAG, ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes),
        new int[] { predicateCluster}, new int[][] { predicateCols },
        new Predicate.Type[][] { predicateTypes }, new Object[][] { predicateConstants },
        '|', ' ');

    SegmentInputFormat.setInputPaths(conf, MConstants.DEFAULT_TABLE_TAG, other_args.get(0));
    // Uses lineitemAlgorithm0 and lineitemCodingTypes0 for the table description, where Query1
    // uses lineitemAlgorithm and lineitemCodingType.
    TPCHCatalog.setTableDesc(conf, MConstants.DEFAULT_TABLE_TAG, TPCHCatalog.lineitemClusterTypes,
        TPCHCatalog.lineitemAlgorithm0, TPCHCatalog.lineitemCodingTypes0);
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

    // runJob blocks until the job ends and throws IOException on failure, so 0 is returned only on
    // success.
    JobClient.runJob(conf);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    // ToolRunner strips generic Hadoop options before calling run() with the rest.
    int res = ToolRunner.run(new Configuration(), new Query2(), args);
    System.exit(res);
  }
}
