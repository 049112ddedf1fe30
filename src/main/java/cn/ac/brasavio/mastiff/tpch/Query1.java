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

public class Query1 extends Configured implements Tool {

  /**
   * Cluster 5 is both the filtered and the grouped cluster. It indexes lineitemClusterTypes and
   * the accessors array.
   */
  static int grpCluster = 5;
  static Compression.Algorithm grpAlgo = Compression.Algorithm.LZO;
  static int grpCols[] = new int[] { 0 };
  /**
   * A single CountFunc, so each group's value is the number of rows that passed the predicate.
   */
  static Aggregations.AggFunction aggFuncs[] = new Aggregations.AggFunction[] { new Aggregations.CountFunc() };
  static Encoder.CodingType grpCodingType = Encoder.CodingType.MV;
  /**
   * The predicate tests column 0, the same column as grpCols.
   */
  static int predicateCols[] = new int[] { 0 };
  static Predicate.Type predicateTypes[] = new Predicate.Type[] { Predicate.Type.GT };

  /**
   * initShooter overwrites this IntWritable with the job's predicate value before building the
   * expression. run() does not touch it; it passes its own IntWritable to the configuration.
   */
  static Object predicateConstants[] = new Object[] { new IntWritable(19940801) };

  /**
   * Prints the usage line and generic Hadoop options. The -1 is returned from run() as the tool's
   * exit code.
   */
  static int printUsage() {
    System.out
        .println("Query1 [-m <maps>] [-r <reduces>] [-predicate <date>] <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  /**
   * Every field is set in initShooter. next() and getProgress() dereference reducer and cr, so
   * initShooter must run first. close() checks sr for null and works even if it did not.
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
    SegmentFile.ClusterReader cr;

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
      // The float cast avoids integer division: at page 3 of 12 this gives 0.25 rather than 0.
      return (float) (cr.getCurPageId()) / cr.getNumPages();
    }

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
      // Only the first segment of the split is read.
      sr = new SegmentFile.SegmentReader(job, fs, segPath, ss.getSegId(), 2 * 1024 * 1024,
          segOffsets[0], segLengths[0], segPMSOffsets[0]);
      sr.initReporter(reporter);

      // One accessor per lineitem cluster, because buildScanMap below takes the whole array, not
      // just cluster 5.
      clusterSchema = ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes);
      numClusters = clusterSchema.size();
      accessors = new ClusterAccessor[numClusters];
      for (int i = 0; i < numClusters; i++) {
        accessors[i] = new ClusterAccessor();
        accessors[i].init(clusterSchema.get(i));
      }

      // Reads the value run() stored with setPredicateValue. It is written into the static
      // constant before generateConstantDesc reads it, so the expression uses the command-line
      // value.
      int predicateValue = MastiffMapReduce.getPredicateValue(job);
      ((IntWritable) predicateConstants[0]).set(predicateValue);

      System.out.println("Build scam map predicating " + predicateConstants[0]);

      // Expression: cluster 5, column 0, GT, the constant just set.
      expr = ETLUtils.generateConstantDesc(grpCluster, predicateCols,
          predicateTypes, predicateConstants);

      // build the scan map from the predicate expression
      sr.loadPMS();
      // loadPMS is called before buildScanMap, and the scan map is built from the same expr that
      // the Predicate below evaluates.
      sr.buildScanMap(expr, accessors);
      Predicate predicate = new Predicate(expr, new ClusterAccessor(
          accessors[grpCluster]));
      cr = sr.newClusterReader(grpCluster, false);
      cr.initReporter(reporter);
      // The decoder is picked by grpAlgo and grpCodingType. The same coding type selects the
      // ScanOperator variant below, so both must change together.
      Decoder decompressor = EnDecode.getDecoder(-1,
          accessors[grpCluster].getFixedLen(), grpAlgo, grpCodingType);
      ScanOperator scanOp = ScanOperator.getScanOperator(grpCodingType,
          grpCluster, 0, cr, -1, decompressor);

      scanOp.setPredicate(predicate);
      // Hash group-by over cluster 5 column 0 with the count aggregate, fed by the
      // predicate-filtered scan. Each operator gets its own new ClusterAccessor built from the
      // cluster's accessor.
      GroupByOperator grpOp = ETLUtils.generateGroupByOperator(scanOp, grpCols,
          grpCluster, aggFuncs, new ClusterAccessor(accessors[grpCluster]),
          scanOp, grpCols, grpCluster,
          new ClusterAccessor(accessors[grpCluster]),
          Aggregations.AggregatorType.HASH);

      // Projects the key columns from grpCols. next() pulls key/value pairs from the group-by
      // through this writer.
      reducer = new GroupByReduceSinkWriter();
      reducer.setKeyProjection(new ClusterAccessor(accessors[grpCluster]),
          grpCols);
      reducer.setOperator(grpOp);
    }

    @Override
    public boolean next(MastiffKey key, BytesWritable value) throws IOException {
      try {
        // OperationException is rethrown as IOException carrying the full stack text, since next
        // may only throw IOException.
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

  @Override
  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), Query1.class);

    // Records QueryShooter's class name under mastiff.query.shooter in the job configuration.
    conf.set("mastiff.query.shooter", QueryShooter.class.getName());

    // Reduce-side key schema and columns match the map side: cluster 5 schema, grpCols, and the
    // same aggregate functions.
    MastiffMapReduce.initMastiffReduceJobs(conf,
        ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes[grpCluster]),
        grpCols,
        ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes[grpCluster]),
        grpCols, aggFuncs);

    MastiffMapReduce.initMastiffJobs(conf);
    List<String> other_args = new ArrayList<String>();

    // Client-side predicate, defaulting to 19980801 unless -predicate is given. This object, not
    // predicateConstants, is what setPredicateValue and initPredicateConfiguration receive.
    IntWritable predicate = new IntWritable(19980801);

    // Each option consumes its value with ++i, and anything unrecognized is collected as a
    // positional argument.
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
        // For args {"-m"}, i becomes 1 and args[1] throws, so args[i - 1] names "-m" in the
        // message.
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

    // Set the job name.
    conf.setJobName("Query 1" + " - " + predicate);

    // This is how the -predicate value reaches initShooter in each map task.
    MastiffMapReduce.setPredicateValue(conf, predicate.get());
    // Registers the same cluster, column, GT type and predicate value for the default table tag,
    // with '|' and ' ' as the separator arguments.
    MastiffMapReduce.initPredicateConfiguration(conf, MConstants.DEFAULT_TABLE_TAG,
        ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes),
        new int[] { grpCluster }, new int[][] { predicateCols },
        new Predicate.Type[][] { predicateTypes },
        new Object[][] { new Object[] { predicate } }, '|', ' ');

    // The first positional argument is the segment input path and the second is the output path.
    SegmentInputFormat.setInputPaths(conf, MConstants.DEFAULT_TABLE_TAG, other_args.get(0));
    TPCHCatalog.setTableDesc(conf, MConstants.DEFAULT_TABLE_TAG, TPCHCatalog.lineitemClusterTypes,
        TPCHCatalog.lineitemAlgorithm, TPCHCatalog.lineitemCodingType);
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

    // runJob blocks until the job ends and throws IOException if it fails, so 0 is returned only
    // on success.
    JobClient.runJob(conf);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    // ToolRunner strips generic Hadoop options before passing the remaining args to run().
    int res = ToolRunner.run(new Configuration(), new Query1(), args);
    System.exit(res);
  }

}
