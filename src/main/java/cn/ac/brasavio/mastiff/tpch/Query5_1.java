/*
 * Runs the first stage of a TPC-H Query 5 join as a Hadoop job over two tagged segment-file
 * inputs: orders under tag 0 and lineitem under tag 1. On the map side, QueryShooter picks a scan
 * plan from each split's tag. Lineitem rows pass a ship-date predicate, and only their join keys
 * are emitted; orders rows emit the order key with two INT values. OutputReducer reads back the
 * key, per-table value and output schemas that run stores in the JobConf, then hands every key
 * group to a JoinOperator that writes segment files through a SegmentFileSinkOperator. The static
 * tables below are shared by the job setup in run and the task-side code, so changing a cluster
 * index or schema in one place changes both.
 */
package cn.ac.brasavio.mastiff.tpch;

import static cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType.INT;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.etl.ETLUtils;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.io.coding.Compression.Algorithm;
import cn.ac.brasavio.mastiff.io.coding.Decoder;
import cn.ac.brasavio.mastiff.io.coding.EnDecode;
import cn.ac.brasavio.mastiff.io.coding.Encoder;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile.ClusterReader;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentInputFormat;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentSplit;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.operators.Aggregations;
import cn.ac.brasavio.mastiff.operators.Aggregations.AggFunction;
import cn.ac.brasavio.mastiff.operators.ExprConstantDesc;
import cn.ac.brasavio.mastiff.operators.FileSinkOperator;
import cn.ac.brasavio.mastiff.operators.JoinOperator;
import cn.ac.brasavio.mastiff.operators.MastiffKey;
import cn.ac.brasavio.mastiff.operators.MastiffShooter;
import cn.ac.brasavio.mastiff.operators.OperationException;
import cn.ac.brasavio.mastiff.operators.Predicate;
import cn.ac.brasavio.mastiff.operators.ReduceSinkWriter0;
import cn.ac.brasavio.mastiff.operators.ScanOperator;
import cn.ac.brasavio.mastiff.operators.SegmentFileSinkOperator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.lib.NullOutputFormat;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * TPCH Query 5 - Stage 1: joins lineitem, filtered by a date predicate,
 * with orders on the join key.
 */
public class Query5_1 extends Configured implements Tool {
  /**
   * Shared logger for the job driver, the reducer and the shooter.
   */
  static final Log LOG = LogFactory.getLog(Query5_1.class);

  //// lineitem scan configuration
  static int l_joinkeyCluster = 0;
  /**
   * Column 0 of the join key cluster is projected into the emitted key.
   */
  static int[] l_joinkeyCols = {0};  
  static Algorithm l_joinkeyAlgo = null;
  static Encoder.CodingType l_joinkeyCT = Encoder.CodingType.MV;
  
  static int l_predicateCluster = 5;   // l_shipdate
  static int[] l_predicateCols = { 0 };
  static Algorithm l_predicateAlgo = null;
  static Encoder.CodingType l_predicateCT = Encoder.CodingType.MV;

  /**
   * Together with the cluster above, this forms the filter "cluster 5, column 0 greater than the
   * constant".
   */
  static Predicate.Type[] l_predicateTypes = { Predicate.Type.GT };
  /**
   * The IntWritable here is mutable and is overwritten in initShooter with the job's predicate
   * value, so its initial number is not what the tasks filter on.
   */
  static Object[] l_predicateConstants = { new IntWritable(19920801) };
  static DataType[] l_outputCluster = { INT };

  //// orders scan configuration
  static int o_joinkeyCluster = 0;  // o_orderkey
  static int[] o_joinkeyCols = {0};
  static Algorithm o_joinkeyAlgo = null;
  static Encoder.CodingType o_joinkeyCT = Encoder.CodingType.MV;
   
  static int[] o_scanClusters = { 1, 4 }; // o_custkey, o_orderdate 
  /**
   * Each scanned orders cluster contributes only its column 0.
   */
  static int[][] o_scanCols = { { 0 }, { 0 } };
  /**
   * Both entries stay null and are passed one per cluster to EnDecode.getDecoder.
   */
  static Algorithm[] o_scanAlgorithms = new Algorithm[2];
  static Encoder.CodingType[] o_scanCTs = new Encoder.CodingType[] {
    Encoder.CodingType.MV, Encoder.CodingType.MV,
  };

  /**
   * The two INT values emitted for each orders row are in o_scanClusters order. run also registers
   * this as the value schema for tag 0.
   */
  static DataType[] o_outputValueCluster = { INT, INT };
  static DataType[] o_outputCluster = { INT, INT, INT };

  //// join configuration
  static DataType[] joinKeyCluster = { INT };

  /**
   * The schema of a joined row. run registers it as the join output schema, and the reducer reads
   * it back as "mastiff.reduce.output.schema" to size its output encoder and segment file.
   */
  static DataType[] joinOutputCluster = { INT, INT }; 

  static DataType[][] q2_inputClusters = {
    joinOutputCluster
  };
  static int q2_grpCluster = 0;
  static int[] q2_grpCols = { 0 };
  /**
   * This algorithm is the one passed to the reducer's output encoder in configure.
   */
  static Algorithm q2_grpAlgo = null;
  static Encoder.CodingType q2_grpCT = Encoder.CodingType.MV;

  static int[] q2_aggCols = { 1 };
  static AggFunction[] q2_aggFuncs = { new Aggregations.MaxFunc() };

  /**
   * Job Output to HDFS
   */
  static public class OutputReducer extends MapReduceBase
  implements Reducer<MastiffKey, BytesWritable, NullWritable, Text> {
    /**
     * Created in configure and owned by jo, which writes every joined row into it.
     */
    FileSinkOperator fo;
    JoinOperator jo;

    ClusterAccessor keyCA;
    ClusterAccessor[] valueCAs;
    /**
     * Table tags in the order read from "mastiff.join.tables". Index i selects which value schema
     * goes into valueCAs[i].
     */
    byte[] joinOrders;
    ValPair vp = new ValPair();

    @Override
    public void close() throws IOException {
      super.close();
      // jo is assigned only at the end of configure, so close depends on configure having
      // completed.
      jo.close();
    }


    @SuppressWarnings("unchecked")
    @Override
    public void configure(JobConf job) {
      super.configure(job);

      //
      // Key ClusterAccessor
      //
      String keySchema = job.get("mastiff.reduce.key.schema");
      // The schema is whitespace-separated DataType names, for example "INT INT" becomes [INT,
      // INT]. A missing property makes the StringTokenizer constructor throw NullPointerException,
      // and an unknown name makes valueOf throw IllegalArgumentException.
      StringTokenizer st = new StringTokenizer(keySchema);
      List<DataType> keyTypes = new ArrayList<DataType>();
      while (st.hasMoreTokens())
        keyTypes.add(DataType.valueOf(st.nextToken()));
      keyCA = new ClusterAccessor();
      keyCA.init(keyTypes);

      //
      // Value ClusterAccessor
      //
      int numTables = job.getInt("mastiff.num.tables", 1);
      String str_joinorders = job.get("mastiff.join.tables");
      st = new StringTokenizer(str_joinorders);
      // The array is sized by the token count. With the orders {0, 1} from run it becomes [0, 1],
      // and a token outside the byte range makes Byte.valueOf throw NumberFormatException.
      joinOrders = new byte[st.countTokens()];
      int idx = 0;
      while (st.hasMoreTokens()) {
        joinOrders[idx] = Byte.valueOf(st.nextToken());
        idx++;
      }

      valueCAs = new ClusterAccessor[numTables];
      // Assumes joinOrders has at least numTables entries; otherwise joinOrders[i] goes out of
      // bounds.
      for(int i = 0; i < numTables; i++) {
        String valueSchema = job.get("mastiff.reduce.value.schema."+joinOrders[i]);
        List<DataType> valueTypes = new ArrayList<DataType>();
        // An absent or empty schema leaves the value list empty. This is the case for lineitem,
        // tag 1, which run registers with no value columns.
        if(valueSchema != null && valueSchema.length() > 0) {
          st = new StringTokenizer(valueSchema);
          while (st.hasMoreTokens()) 
            valueTypes.add(DataType.valueOf(st.nextToken()));
        }

        valueCAs[i] = new ClusterAccessor();
        valueCAs[i].init(valueTypes);
      }

      //
      // Output ClusterAccessor
      //
      String outputSchema = job.get("mastiff.reduce.output.schema");
      st = new StringTokenizer(outputSchema);
      List<DataType> outputTypes = new ArrayList<DataType>();
      while (st.hasMoreTokens())
        outputTypes.add(DataType.valueOf(st.nextToken()));
      ClusterAccessor output_ca = new ClusterAccessor();
      output_ca.init(outputTypes);
      // A 2 MiB encoder sized to the fixed row length of the output schema. It is reset before the
      // sink operator first uses it.
      Encoder compressor = EnDecode.getEncoder(
          2 * 1024 * 1024,
          output_ca.getFixedLen(), 
          0,
          q2_grpAlgo);
      compressor.reset();

      //
      // Build file sink file
      //
      try {
        Path outputDir = FileOutputFormat.getWorkOutputPath(job);
        // The file name is derived from the task's partition, so each reduce task writes its own
        // segment file under the work output path.
        String filename = ETLUtils.getOutputName(ETLUtils.getPartition(job));
        FileSystem fs = outputDir.getFileSystem(job);
        Path outputPath = new Path(outputDir, filename);
        LOG.info("Write to file " + outputPath);

        // All output columns go into a single cluster of the segment file.
        List<List<DataType>> outputClusters = new ArrayList<List<DataType>>();
        outputClusters.add(outputTypes);

        LOG.info("Create a segment file writer.");
        SegmentFile.Writer writer = new SegmentFile.Writer(fs, outputPath, outputClusters, false);

        LOG.info("Create a segment file sink operator.");
        fo = new SegmentFileSinkOperator(
            output_ca, compressor, writer, 
            fs.getDefaultBlockSize());
      } catch (IOException e) {
        // configure cannot throw checked exceptions, so the IOException is logged and rethrown
        // unchecked, which fails the task.
        LOG.error(StringUtils.stringifyException(e));
        throw new RuntimeException(e);
      }

      LOG.info("Create a join operator.");
      // The join operator combines the key accessor with the value accessors in join-order
      // position and writes rows of outputTypes through fo.
      jo = new JoinOperator(keyCA, valueCAs, outputTypes, joinOrders, fo);
    }

    @Override
    public void reduce(MastiffKey key, Iterator<BytesWritable> values,
        OutputCollector<NullWritable, Text> collector,
        Reporter reporter)
    throws IOException {
      // Each call receives every tagged value that shares this join key across both tables.
      jo.process(key, values, collector, reporter);
    }
  }


  /**
   * Mastiff Shooter: Read data from Segment File, and flush out 
   * KV pairs to mapper.
   * 
   */
  public static class QueryShooter implements MastiffShooter {
    /**
     * Set only through setConf. getConf hands back a new, unstored Configuration while this is
     * null.
     */
    Configuration conf;

    FileSystem fs;
    SegmentFile.SegmentReader sr;
    List<List<DataType>> clusterSchema;
    ClusterAccessor[] accessors;
    ClusterAccessor output_key_ca, output_value_ca;
    int numClusters;
    ExprConstantDesc expr;

    ReduceSinkWriter0 reducer;

    @Override
    public void close() throws IOException {

      // sr stays null if initShooter never ran or failed before creating it.
      if (sr != null)
        sr.close();
    }

    @Override
    public long getPos() throws IOException {
      // No position or progress is tracked; both this method and getProgress always return 0.
      return 0;
    }

    @Override
    public float getProgress() throws IOException {
      return 0;
    }

    @Override
    public void initShooter(InputSplit split, JobConf job,
        Reporter reporter) throws IOException {
      // The split must be a SegmentSplit, or the cast throws ClassCastException.
      SegmentSplit ss = (SegmentSplit)split;

      // Initial SegmentReader
      fs = FileSystem.get(job);
      Path segPath =  ss.getPath().makeQualified(fs);
      long[] segOffsets = ss.getSegOffsets();
      long[] segLengths = ss.getSegLengths();
      long[] segPMSOffsets = ss.getSegPmsOffsets();
      // Only entry 0 of the split's offset, length and PMS offset arrays is read, so one segment
      // is opened per split.
      sr = new SegmentFile.SegmentReader(job, fs, segPath, 
          ss.getSegId(), 512 * 1024, segOffsets[0], segLengths[0],
          segPMSOffsets[0]);
      
      // Tag 1 is lineitem, as registered in run; any other tag takes the orders plan.
      byte tag = ss.getTag();
      
      //
      // l_tag
      //
      if (tag == 1) {


        // One accessor per cluster, so accessors[k] describes cluster k of the table schema.
        clusterSchema = ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes);
        numClusters = clusterSchema.size();
        accessors = new ClusterAccessor[numClusters];
        for(int i = 0; i < numClusters; i++) {
          accessors[i] = new ClusterAccessor();
          accessors[i].init(clusterSchema.get(i));
        }

        /**
         * Build scan map to fast access cells
         */
        int predicateValue = MastiffMapReduce.getPredicateValue(job);
        ((IntWritable) l_predicateConstants[0]).set(predicateValue);
        System.out.println("Build scam map predicating " + l_predicateConstants[0]);
        // The expression keeps rows whose cluster 5, column 0 value is greater than the job value.
        // For example, with -predicate 19940101 a row with 19940315 passes and a row with 19931231
        // does not.
        expr = ETLUtils.generateConstantDesc(
            l_predicateCluster, l_predicateCols,
            l_predicateTypes, l_predicateConstants);

        {
          // load PMS
          sr.loadPMS();
          // First use SegmentReader to get values
          sr.buildScanMap(expr, accessors);
          
          Predicate predicate = new Predicate(
              expr, 
              new ClusterAccessor(accessors[l_predicateCluster]));
          
          ClusterReader cr = sr.newClusterReader(l_predicateCluster, false);
          Decoder predicateClusterDecompressor = EnDecode.getDecoder(
              -1, accessors[l_predicateCluster].getFixedLen(),
              l_predicateAlgo, l_predicateCT);
          ScanOperator predicateClusterScanOp = ScanOperator.getScanOperator(
              l_predicateCT, l_predicateCluster, 0, cr, -1, predicateClusterDecompressor);
          predicateClusterScanOp.setPredicate(predicate);
          
  
          // l_joinkey
          cr = sr.newClusterReader(l_joinkeyCluster, false);
          Decoder decompressor = EnDecode.getDecoder(
              -1, accessors[l_joinkeyCluster].getFixedLen(),
              l_joinkeyAlgo, l_joinkeyCT);
          ScanOperator scanOp = ScanOperator.getScanOperator(
              l_joinkeyCT, l_joinkeyCluster, 0, cr, -1, decompressor);
          // The join key scan yields only the row positions that the predicate scan accepts, so
          // only keys of qualifying lineitem rows are emitted.
          scanOp.setPosFilter(predicateClusterScanOp);

          List<DataType> l_output_schema = ETLUtils.getSchema(joinKeyCluster);

          output_key_ca = new ClusterAccessor();
          output_key_ca.init(l_output_schema);

          // The lineitem writer gets a key projection and key operator but no value projection,
          // which matches the empty tag 1 value schema set in run.
          reducer = new ReduceSinkWriter0(ss.getTag());
          reducer.setKeyProjection(
              new ClusterAccessor(accessors[l_joinkeyCluster]), l_joinkeyCols, 
              output_key_ca);
          reducer.setKeyOperator(scanOp);
        }
      } else {
        //
        // o_tag
        //
        clusterSchema = ETLUtils.getSchema(TPCHCatalog.ordersClusterTypes);
        numClusters = clusterSchema.size();
        accessors = new ClusterAccessor[numClusters];
        for(int i = 0; i < numClusters; i++) {
          accessors[i] = new ClusterAccessor();
          accessors[i].init(clusterSchema.get(i));
        }

        // load PMS
        sr.loadPMS();
        {
          // o_orderkey
          ClusterReader cr = sr.newClusterReader(o_joinkeyCluster, false);
          Decoder decompressor = EnDecode.getDecoder(
              -1, accessors[o_joinkeyCluster].getFixedLen(),
              o_joinkeyAlgo, o_joinkeyCT);
          ScanOperator scanKeyOp = ScanOperator.getScanOperator(
              o_joinkeyCT, o_joinkeyCluster, 0, cr, -1, decompressor);

          // values
          ScanOperator[] scanValueOps = new ScanOperator[o_scanClusters.length];
          for(int i = 0; i < o_scanClusters.length; i++) {
            cr = sr.newClusterReader(o_scanClusters[i], false);
            decompressor = EnDecode.getDecoder(
                -1, accessors[o_scanClusters[i]].getFixedLen(), 
                o_scanAlgorithms[i], o_scanCTs[i]);
            scanValueOps[i] = ScanOperator.getScanOperator(
                o_scanCTs[i], o_scanClusters[i], 0, cr, -1, decompressor);
          }

          List<DataType> o_output_key_schema = ETLUtils.getSchema(joinKeyCluster);
          output_key_ca = new ClusterAccessor();
          output_key_ca.init(o_output_key_schema);

          List<DataType> o_output_value_schema = ETLUtils.getSchema(o_outputValueCluster);
          output_value_ca = new ClusterAccessor();
          output_value_ca.init(o_output_value_schema);

          reducer = new ReduceSinkWriter0(ss.getTag());
          reducer.setKeyProjection(
              new ClusterAccessor(accessors[o_joinkeyCluster]), 
              o_joinkeyCols, output_key_ca);

          // The accessors are picked to line up with the scanned clusters: cas[0] is accessors[1]
          // and cas[1] is accessors[4].
          ClusterAccessor[] cas = new ClusterAccessor[o_scanClusters.length];

          for (int i = 0; i < o_scanClusters.length; i++)
            cas[i] = accessors[o_scanClusters[i]];
          reducer.setValueProjection(cas, o_scanCols, output_value_ca);
          reducer.setKeyOperator(scanKeyOp);
          reducer.setValueOperator(scanValueOps);
        }
      }
    }


    @Override
    public boolean next(MastiffKey key, BytesWritable value)
    throws IOException {
      try {
        // Returns false once the writer has no more rows. OperationException is wrapped because
        // this method may only throw IOException.
        if(reducer.next(key, value)) {
          return true;
        }
      } catch (OperationException e) {
        throw new IOException(StringUtils.stringifyException(e));
      }
      return false;
    }

    @Override
    public Configuration getConf() {
      if(conf == null)
        return new Configuration();
      return conf;
    }

    public void setConf(Configuration conf) {
      this.conf = conf;
    }

  }

  /**
   * The -1 becomes the exit code of run and then of main.
   */
  static int printUsage() {
    System.out.println("Query5_1 [-m <maps>] [-r <reduces>] [-predicate <value>]" +
    " <orders>,<lineitem> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public int run(String[] args) throws Exception {

    JobConf conf = new JobConf(getConf(), Query5_1.class);
    // Stores the shooter class name in the job configuration under "mastiff.query.shooter".
    conf.set("mastiff.query.shooter",
        QueryShooter.class.getName());

    // Must match the two table tags given to initMastiffJoinOrders below, because the reducer
    // builds one value accessor per table.
    conf.setInt("mastiff.num.tables", 2);

 
    MastiffMapReduce.initMastiffJoinKey(
        conf, ETLUtils.getSchema(joinKeyCluster));
    MastiffMapReduce.initMastiffJoinOutput(
        conf, ETLUtils.getSchema(joinOutputCluster));

    // Lineitem, tag 1, carries no value columns; only its join key takes part in the join.
    MastiffMapReduce.initMastiffJoinValues(
        (byte)1, conf, ETLUtils.getSchema(new DataType[] {}));

    MastiffMapReduce.initMastiffJoinValues((byte)0, conf,
        ETLUtils.getSchema(o_outputValueCluster));
    
    // Orders, tag 0, is listed first and lineitem, tag 1, second.
    MastiffMapReduce.initMastiffJoinOrders(conf, new byte[] { 0, 1 });
    conf.setOutputKeyClass(NullWritable.class);
    conf.setOutputValueClass(Text.class);
    conf.setMapOutputKeyClass(MastiffKey.class);
    conf.setMapOutputValueClass(BytesWritable.class);

    conf.setMapperClass(MastiffMapReduce.DummyMapper.class);
    conf.setReducerClass(OutputReducer.class);

    conf.setInputFormat(SegmentInputFormat.class);
    // The reducer writes its own segment files through the sink operator, so no output format
    // writes records.
    conf.setOutputFormat(NullOutputFormat.class);


    /*
     * Scan lineitem
     */
    IntWritable predicate = new IntWritable(19930801);

    List<String> other_args = new ArrayList<String>();
    // -m, -r and -predicate each consume the next argument through ++i. For example, "-r 4 o,l
    // out" sets 4 reduce tasks and leaves [o,l, out]. With a trailing "-r", args[++i] throws, and
    // args[i-1] is then the flag itself.
    for(int i=0; i < args.length; ++i) {
      try {
        if ("-m".equals(args[i])) {
          conf.setNumMapTasks(Integer.parseInt(args[++i]));
        } else if ("-r".equals(args[i])) {
          conf.setNumReduceTasks(Integer.parseInt(args[++i]));
        } else if ("-predicate".equals(args[i])) {
          int predicateValue = Integer.parseInt(args[++i]);
          System.out.println("Predicate is " +  predicateValue);
          predicate.set(predicateValue);
        } else {
          other_args.add(args[i]);
        }
      } catch (NumberFormatException except) {
        System.out.println("ERROR: Integer expected instead of " + args[i]);
        return printUsage();
      } catch (ArrayIndexOutOfBoundsException except) {
        System.out.println("ERROR: Required parameter missing from " +
            args[i-1]);
        return printUsage();
      }
    }

    // Make sure there are exactly 2 parameters left.
    if (other_args.size() != 2) {
      System.out.println("ERROR: Wrong number of parameters: " +
          other_args.size() + " instead of 2.");
      return printUsage();
    }
    
    conf.setJobName("Query 5 (unsorted, uncompressed) -  Stage1 - " +
      predicate);

    /* 
     * Tagged input  
     */
    MastiffMapReduce.setPredicateValue(conf, predicate.get());
    MastiffMapReduce.initPredicateConfiguration(conf,
        (byte) 1, ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes),
        new int[] { l_predicateCluster },
        new int[][] { l_predicateCols },
        new Predicate.Type[][] { l_predicateTypes },
        new Object[][] { { predicate } },
        '|', ' ');

    // orders (tag 0) and lineitem (tag 1) come as <orders>,<lineitem>
    String[] inputs = other_args.get(0).split(",");
    SegmentInputFormat.setInputPaths(conf, (byte) 0, inputs[0]);
    SegmentInputFormat.setInputPaths(conf, (byte) 1, inputs[1]);
    // Each tag gets the cluster types, algorithms and coding types of its table.
    TPCHCatalog.setTableDesc(conf, (byte) 0, TPCHCatalog.ordersClusterTypes,
        TPCHCatalog.ordersAlgorithm0, TPCHCatalog.ordersCodingTypes0);
    TPCHCatalog.setTableDesc(conf, (byte) 1, TPCHCatalog.lineitemClusterTypes,
        TPCHCatalog.lineitemAlgorithm0, TPCHCatalog.lineitemCodingTypes0);
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

    // runJob blocks until the job ends and throws IOException if it fails, so reaching return
    // means success.
    JobClient.runJob(conf);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new Query5_1(), args);
    System.exit(res);
  }

}
