/*
 * Runs the first stage of a two-table join as a Hadoop job over segment files, with tag 0 read as
 * the orders table and tag 1 as the lineitem table. The run method writes the key, value and
 * output schemas, the join order, the predicate and the table descriptions into the JobConf, then
 * submits the job. Each map task's QueryShooter opens one segment and feeds join-key records, plus
 * lineitem values, through a ReduceSinkWriter0. Orders rows are first filtered by a greater-than
 * predicate on cluster 4. OutputReducer rebuilds accessors from the same configuration and passes
 * each key group to a JoinOperator, which writes into one compressed segment file per reduce
 * partition. Static fields shared by both sides fix the cluster numbers, columns and codecs.
 */
package cn.ac.brasavio.mastiff.tpch;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.etl.ETLUtils;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.io.coding.Compression;
import cn.ac.brasavio.mastiff.io.coding.Decoder;
import cn.ac.brasavio.mastiff.io.coding.EnDecode;
import cn.ac.brasavio.mastiff.io.coding.Encoder;
import cn.ac.brasavio.mastiff.io.coding.Encoder.CodingType;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile.ClusterReader;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile.SegmentReader;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile.Writer;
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

public class Query3_1 extends Configured implements Tool {

  /**
   * Reduce side of the join; configure must run first, because it builds the output file, sink and
   * join operator that reduce and close use.
   */
  public static class OutputReducer extends MapReduceBase implements

      Reducer<MastiffKey, BytesWritable, NullWritable, Text> {

    FileSinkOperator fo;
    JoinOperator jo;

    ClusterAccessor keyCA;
    ClusterAccessor[] valueCAs;
    /**
     * Table tags in the order the join takes them; valueCAs[i] holds the value layout of tag
     * joinOrders[i].
     */
    byte[] joinOrders;

    ValPair vp = new ValPair();

    @Override
    public void close() throws IOException {
      super.close();
      // The join operator is closed after the base class; fo is not closed here directly.
      jo.close();
    }

    @Override
    public void configure(JobConf job) {
      super.configure(job);

      // Schemas are stored as whitespace-separated DataType names, each turned back with
      // DataType.valueOf.
      String keySchema = job.get("mastiff.reduce.key.schema");
      StringTokenizer st = new StringTokenizer(keySchema);
      List<DataType> keyTypes = new ArrayList<DataType>();
      while (st.hasMoreTokens()) {
        keyTypes.add(DataType.valueOf(st.nextToken()));
      }
      keyCA = new ClusterAccessor();
      keyCA.init(keyTypes);

      // numTables falls back to 1 when unset, and the join-tables list must hold at least
      // numTables tags or the value-schema loop indexes past joinOrders.
      int numTables = job.getInt("mastiff.num.tables", 1);
      String str_joinorders = job.get("mastiff.join.tables");
      st = new StringTokenizer(str_joinorders);
      joinOrders = new byte[st.countTokens()];
      int idx = 0;
      while (st.hasMoreTokens()) {
        joinOrders[idx] = Byte.valueOf(st.nextToken());
        ++idx;
      }

      valueCAs = new ClusterAccessor[numTables];
      for (int i = 0; i < numTables; ++i) {
        String valueSchema =
            job.get("mastiff.reduce.value.schema." + joinOrders[i]);
        List<DataType> valueTypes = new ArrayList<DataType>();
        // A missing or empty schema gives an accessor with no columns. run registers tag 0 this
        // way, so orders rows reach the join with only their key.
        if (valueSchema != null && valueSchema.length() > 0) {
          st = new StringTokenizer(valueSchema);
          while (st.hasMoreTokens()) {
            valueTypes.add(DataType.valueOf(st.nextToken()));
          }
        }
        valueCAs[i] = new ClusterAccessor();
        valueCAs[i].init(valueTypes);
      }

      String outputSchema = job.get("mastiff.reduce.output.schema");
      st = new StringTokenizer(outputSchema);
      List<DataType> outputTypes = new ArrayList<DataType>();
      while (st.hasMoreTokens()) {
        outputTypes.add(DataType.valueOf(st.nextToken()));
      }
      ClusterAccessor output_ca = new ClusterAccessor();
      output_ca.init(outputTypes);
      // The output encoder gets 2 * 1024 * 1024 = 2,097,152 as its first argument and the output
      // cluster's fixed length, and compresses with q2_grpAlgo, which is LZO.
      Encoder compressor =
          EnDecode.getEncoder(2 * 1024 * 1024, output_ca.getFixedLen(), 0,
              q2_grpAlgo);

      compressor.reset();
      try {
        // Since the job uses NullOutputFormat, this file is the only output. It sits in the task's
        // work output directory, and its name comes from the partition number, so every reducer
        // writes a different file.
        Path outputDir = FileOutputFormat.getWorkOutputPath(job);
        String filename =
            ETLUtils.getOutputName(ETLUtils.getPartition(job));
        FileSystem fs = outputDir.getFileSystem(job);
        Path outputPath = new Path(outputDir, filename);
        LOG.info("Write to file " + outputPath);

        // The segment file holds one cluster containing all output columns.
        List<List<DataType>> outputClusters = new ArrayList<List<DataType>>();
        outputClusters.add(outputTypes);

        LOG.info("Create a segment file writer.");
        Writer writer =
            new SegmentFile.Writer(fs, outputPath, outputClusters, false);
        LOG.info("Create a segment file sink operator.");
        fo =
            new SegmentFileSinkOperator(output_ca, compressor, writer,
                fs.getDefaultBlockSize());
      } catch (IOException e) {
        LOG.error(StringUtils.stringifyException(e));
        throw new RuntimeException(e);
      }

      LOG.info("Create a join operator.");
      // Built last because it needs the key and value accessors, the join order and the sink fo.
      jo = new JoinOperator(keyCA, valueCAs, outputTypes, joinOrders, fo);
    }

    @Override
    public void reduce(MastiffKey key, Iterator<BytesWritable> values,
        OutputCollector<NullWritable, Text> collector, Reporter reporter)
        throws IOException {
      // Each call passes one join key with the tagged values from both tables to the join
      // operator.
      jo.process(key, values, collector, reporter);
    }

  }

  static final Log LOG = LogFactory.getLog(Query3_1.class);

  /**
   * Orders join key: column 0 of cluster 0.
   */
  static int o_joinkeyCluster = 0;
  static int[] o_joinkeyCols = new int[1];
  static { // select o_orderkey
    o_joinkeyCols[0] = 0;
  }
  static Compression.Algorithm o_joinkeyAlgo = Compression.Algorithm.LZO;

  static CodingType o_joinkeyCT = CodingType.MV;

  /**
   * Orders filter: column 0 of cluster 4, compared with GT against o_predicateConstants.
   */
  static int o_predicateCluster = 4;// o_orderdate
  static int[] o_predicateCols = new int[1];
  static {
    o_predicateCols[0] = 0;
  }
  static Compression.Algorithm o_predicateAlgo = null;
  static CodingType o_predicateCT = CodingType.RLE;
  static Predicate.Type[] o_predicateTypes =
      new Predicate.Type[] { Predicate.Type.GT };
  /**
   * The starting value is overwritten in initShooter with the job's predicate before any
   * expression is built from it.
   */
  static Object[] o_predicateConstants = new Object[] { new IntWritable(
      19920801) };

  static DataType[] o_outputCluster =
      new DataType[] { DataType.INT}; // o_orderkey

  /**
   * Lineitem join key: column 0 of cluster 0, LZO with MV coding, like the orders key.
   */
  static int l_joinkeyCluster = 0;
  static int[] l_joinkeyCols = new int[1];
  static {
    l_joinkeyCols[0] = 0;
  }// l_orderkey
  static Compression.Algorithm l_joinkeyAlgo = Compression.Algorithm.LZO;

  static CodingType l_joinkeyCT = CodingType.MV;

  /**
   * Lineitem values are column 1 of cluster 1 and column 0 of cluster 5, in that order. They fill
   * the two INT fields of l_outputValueCluster.
   */
  static int[] l_scanClusters = { 1,5 };
  static int[][] l_scanCols = {{ 1 },{0}};

  static Compression.Algorithm[] l_scanAlgorithms = { Compression.Algorithm.LZO, Compression.Algorithm.LZO };
  static CodingType[] l_scanCTs = { CodingType.MV, CodingType.MV};
  static DataType[] l_outputValueCluster = { DataType.INT, DataType.INT };
  static DataType[] l_outputCluster = { DataType.INT, DataType.INT, DataType.INT }; 

  /**
   * Single INT join key, used for the job's key schema and for both map-side key projections.
   */
  static DataType[] joinKeyCluster = { DataType.INT}; // l_orderkey

  static DataType[] joinOutputCluster = { DataType.INT, DataType.INT };

  static DataType[][] q2_inputClusters = { joinOutputCluster };

  static int q2_grpCluster = 0;
  static int[] q2_grpCols = new int[1];
  static {
    q2_grpCols[0] = 0;
  } // l_orderkey
  /**
   * Of the q2_ fields, the reducer's output encoder reads q2_grpAlgo.
   */
  static Compression.Algorithm q2_grpAlgo = Compression.Algorithm.LZO;
  static CodingType q2_grpCT = CodingType.MV;
  static int[] q2_aggCols = { 1 };
  static AggFunction[] q2_aggFuncs = { new Aggregations.MaxFunc() };

  /**
   * Map-side record source for one split; initShooter must run before next, because it creates the
   * reader and the sink writer.
   */
  static public class QueryShooter implements MastiffShooter {

    Configuration conf;

    FileSystem fs;
    SegmentReader sr;

    List<List<DataType>> clusterSchema;
    ClusterAccessor[] accessors;
    ClusterAccessor output_key_ca;
    ClusterAccessor output_value_ca;
    int numClusters;

    ExprConstantDesc expr;

    ReduceSinkWriter0 reducer;

    @Override
    public void close() throws IOException {
      if (sr != null)
        sr.close();
    }

    /**
     * Reports no position; always 0, as getProgress does.
     */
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

      // The split must be a SegmentSplit, as produced by SegmentInputFormat.
      SegmentSplit ss = (SegmentSplit) split;
      fs = FileSystem.get(job);
      Path segPath = ss.getPath().makeQualified(fs);

      // Each segment map task is assumed to span only one segment.
      long[] segOffsets = ss.getSegOffsets();
      long[] segLengths = ss.getSegLengths();
      long[] segPMSOffsets = ss.getSegPmsOffsets();

      // Only element 0 of the segment offsets, lengths and PMS offsets is read.
      sr =
          new SegmentReader(job, fs, segPath, ss.getSegId(),
              512 * 1024, segOffsets[0], segLengths[0],
              segPMSOffsets[0]);

      // Tag 0 takes the orders path; any other tag is handled as lineitem.
      byte tag = ss.getTag();
      if (tag == 0) { // orders table
        clusterSchema = ETLUtils.getSchema(TPCHCatalog.ordersClusterTypes);
        numClusters = clusterSchema.size();
        accessors = new ClusterAccessor[numClusters];
        for (int i = 0; i < numClusters; i++) {
          accessors[i] = new ClusterAccessor();
          accessors[i].init(clusterSchema.get(i));
        }

        // set changes the shared static IntWritable in place, so the expression generated next
        // compares against the job's value rather than the starting one.
        int predicateValue = MastiffMapReduce.getPredicateValue(job);
        ((IntWritable) o_predicateConstants[0]).set(predicateValue);
        System.out.println("Build scam map predicating "
            + o_predicateConstants[0]);
        expr =
            ETLUtils.generateConstantDesc(o_predicateCluster, o_predicateCols,
                o_predicateTypes, o_predicateConstants);
        // The PMS is loaded before buildScanMap receives the predicate expression and before any
        // cluster reader is opened.
        sr.loadPMS();
        sr.buildScanMap(expr, accessors);

        Predicate predicate =
            new Predicate(expr, new ClusterAccessor(accessors[o_predicateCluster]));
        ClusterReader cr = sr.newClusterReader(o_predicateCluster, false);
        // The predicate cluster is decoded with RLE coding and a null algorithm, unlike the LZO
        // clusters.
        Decoder predicateClusterDecompressor = EnDecode.getDecoder(-1,
            accessors[o_predicateCluster].getFixedLen(), o_predicateAlgo,
            o_predicateCT);

        ScanOperator predicateClusterScanOp =
            ScanOperator.getScanOperator(o_predicateCT, o_predicateCluster, 0,
                cr, -1, predicateClusterDecompressor);

        predicateClusterScanOp.setPredicate(predicate);

        /*
         * Output the join keys
         */
        cr = sr.newClusterReader(o_joinkeyCluster, false);
        Decoder decompressor =
            EnDecode.getDecoder(-1, accessors[o_joinkeyCluster].getFixedLen(),
                o_joinkeyAlgo, o_joinkeyCT);
        ScanOperator scanOp =
            ScanOperator.getScanOperator(o_joinkeyCT, o_joinkeyCluster, 0, cr,
                -1, decompressor);

        // Join keys are read only at positions the predicate scan accepts, and GT is strict. With
        // predicate 19950101, a row whose cluster-4 value is 19950102 emits its key, while a row
        // holding 19950101 emits nothing.
        scanOp.setPosFilter(predicateClusterScanOp);

        List<DataType> o_output_schema = ETLUtils.getSchema(joinKeyCluster);
        output_key_ca = new ClusterAccessor();
        output_key_ca.init(o_output_schema);

        // map output key: join key only, no value
        reducer = new ReduceSinkWriter0(ss.getTag());
        // The key is column 0 of cluster 0 projected into the INT key layout. The orders side sets
        // no value projection, matching its empty value schema.
        reducer.setKeyProjection(new ClusterAccessor(
            accessors[o_joinkeyCluster]), o_joinkeyCols, output_key_ca);
        reducer.setKeyOperator(scanOp);
      } else { // lineitem table
        clusterSchema = ETLUtils.getSchema(TPCHCatalog.lineitemClusterTypes);
        numClusters = clusterSchema.size();
        accessors = new ClusterAccessor[numClusters];
        for (int i = 0; i < numClusters; i++) {
          accessors[i] = new ClusterAccessor();
          accessors[i].init(clusterSchema.get(i));
        }
        // The lineitem path builds no scan map and sets no predicate, so every row in the segment
        // is emitted.
        sr.loadPMS();
        ClusterReader cr = sr.newClusterReader(l_joinkeyCluster, false);
        Decoder decompressor =
            EnDecode.getDecoder(-1, accessors[l_joinkeyCluster].getFixedLen(),
                l_joinkeyAlgo, l_joinkeyCT);
        ScanOperator scanKeyOp =
            ScanOperator.getScanOperator(l_joinkeyCT, l_joinkeyCluster, 0, cr,
                -1, decompressor);
        
        // One scan operator per value cluster, index-aligned with l_scanClusters, l_scanAlgorithms
        // and l_scanCTs.
        ScanOperator[] scanValueOps = new ScanOperator[l_scanClusters.length];
        for (int i = 0; i < l_scanClusters.length; i++) {
          cr = sr.newClusterReader(l_scanClusters[i], false);
          decompressor =
              EnDecode.getDecoder(-1, accessors[l_scanClusters[i]].getFixedLen(),
                  l_scanAlgorithms[i], l_scanCTs[i]);
          scanValueOps[i] =
              ScanOperator.getScanOperator(l_scanCTs[i], l_scanClusters[i], 0,
                  cr, -1, decompressor);
        }
        
        List<DataType> l_output_key_schema = ETLUtils.getSchema(joinKeyCluster);
        output_key_ca = new ClusterAccessor();
        output_key_ca.init(l_output_key_schema);
        List<DataType> l_output_value_schema =
            ETLUtils.getSchema(l_outputValueCluster);
        output_value_ca = new ClusterAccessor();
        output_value_ca.init(l_output_value_schema);

        // map output key: join key; value: the scanned clusters
        reducer = new ReduceSinkWriter0(ss.getTag());
        reducer.setKeyProjection(new ClusterAccessor(
            accessors[l_joinkeyCluster]), l_joinkeyCols, output_key_ca);
        // cas[i] pairs with l_scanCols[i], so column 1 of cluster 1 and column 0 of cluster 5 fill
        // the two INT value fields.
        ClusterAccessor[] cas = new ClusterAccessor[l_scanClusters.length];
        for (int i = 0; i < l_scanClusters.length; ++i)
          cas[i] = accessors[l_scanClusters[i]];
        reducer.setValueProjection(cas, l_scanCols, output_value_ca);
        reducer.setKeyOperator(scanKeyOp);
        reducer.setValueOperator(scanValueOps);
      }
    }

    /**
     * Each call fills key and value from the sink writer. OperationException becomes an
     * IOException carrying its stack-trace text, because the method may only throw IOException.
     */
    @Override
    public boolean next(MastiffKey key, BytesWritable value) throws IOException {
      try {
        return reducer.next(key, value);
      } catch (OperationException e) {
        throw new IOException(StringUtils.stringifyException(e));
      }
    }

    @Override
    public Configuration getConf() {
      // Without setConf, each call returns a new Configuration that is not stored.
      if (conf == null)
        return new Configuration();
      return conf;
    }

    public void setConf(Configuration conf) {
      this.conf = conf;
    }

  }

  /**
   * Returns -1, which run hands back and main uses as the exit code.
   */
  static int printUsage() {
    System.out
        .println("Query3_1 [-m <maps>] [-r <reduces>] [-predicate <value>] <orders>,<lineitem> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  /**
   * Builds the job configuration, parses the options, checks for exactly two positional arguments,
   * then submits the job and waits for it. Returns 0 after the job finishes, or -1 on bad
   * arguments.
   */
  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), Query3_1.class);
    conf.set("mastiff.query.shooter", QueryShooter.class.getName());

    // Join metadata for two tables: an INT key, an INT,INT join output, no value columns for tag 0
    // and two INT value columns for tag 1.
    conf.setInt("mastiff.num.tables", 2);
    MastiffMapReduce.initMastiffJoinKey(conf, ETLUtils.getSchema(joinKeyCluster));
    MastiffMapReduce.initMastiffJoinOutput(conf,
        ETLUtils.getSchema(joinOutputCluster));
    MastiffMapReduce.initMastiffJoinValues((byte) 0, conf, ETLUtils.getSchema(new DataType[] {}));
    MastiffMapReduce.initMastiffJoinValues((byte) 1, conf,
        ETLUtils.getSchema(l_outputValueCluster));
    // Orders (tag 0) comes first in join order and lineitem (tag 1) second.
    byte[] bs = { 0, 1 };
    MastiffMapReduce.initMastiffJoinOrders(conf, bs);

    conf.setOutputKeyClass(NullWritable.class);
    conf.setOutputValueClass(Text.class);

    conf.setMapOutputKeyClass(MastiffKey.class);
    conf.setMapOutputValueClass(BytesWritable.class);
    conf.setMapperClass(MastiffMapReduce.DummyMapper.class);

    conf.setReducerClass(OutputReducer.class);

    // Records reach the reducer from QueryShooter, which the conf names by class, rather than from
    // the mapper's input format records.
    conf.setInputFormat(SegmentInputFormat.class);
    // NullOutputFormat is used because OutputReducer writes its own segment file under the work
    // output path.
    conf.setOutputFormat(NullOutputFormat.class);

    // Default predicate when -predicate is absent. The job name and the map-side filter both use
    // this object.
    IntWritable predicate = new IntWritable(19930801);

    List<String> other_args = new ArrayList<String>();

    // Example: "-r 4 -predicate 19950101 /o,/l /out" sets 4 reduces and predicate 19950101,
    // leaving "/o,/l" and "/out" as the positional arguments.
    for (int i = 0; i < args.length; ++i) {
      try {
        if ("-m".equals(args[i])) {
          conf.setNumMapTasks(Integer.parseInt(args[++i]));
        } else if ("-r".equals(args[i])) {
          conf.setNumReduceTasks(Integer.parseInt(args[++i]));
        } else if ("-predicate".equals(args[i])) {
          int predicateValue = Integer.parseInt(args[++i]);
          System.out.println("Predicate is " + predicateValue);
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

    conf.setJobName("Query 3 (unsorted, uncompressed) -  Stage1 - " + predicate);

    // assign some user configuration
    MastiffMapReduce.setPredicateValue(conf, predicate.get());
    MastiffMapReduce.initPredicateConfiguration(conf, (byte) 0,
        ETLUtils.getSchema(TPCHCatalog.ordersClusterTypes),
        new int[] { o_predicateCluster }, new int[][] { o_predicateCols },
        new Predicate.Type[][] { o_predicateTypes },
        new Object[][] {{ predicate }},
        '|', ' ');

    // orders (tag 0) and lineitem (tag 1) come as <orders>,<lineitem>
    String[] inputs = other_args.get(0).split(",");
    SegmentInputFormat.setInputPaths(conf, (byte) 0, inputs[0]);
    SegmentInputFormat.setInputPaths(conf, (byte) 1, inputs[1]);
    // Cluster types and codecs for each tag; the shooter's schemas in initShooter come from the
    // same catalog arrays.
    TPCHCatalog.setTableDesc(conf, (byte) 0, TPCHCatalog.ordersClusterTypes,
        TPCHCatalog.ordersAlgorithm, TPCHCatalog.ordersCodingTypes);
    TPCHCatalog.setTableDesc(conf, (byte) 1, TPCHCatalog.lineitemClusterTypes,
        TPCHCatalog.lineitemAlgorithm, TPCHCatalog.lineitemCodingType);
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

    // Blocks until the job ends, so 0 is returned only after it completes.
    JobClient.runJob(conf);
    return 0;

  }

  public static void main(String[] args) throws Exception {
    // ToolRunner applies generic Hadoop options to the configuration before run sees the remaining
    // arguments. run's result becomes the process exit code.
    int res = ToolRunner.run(new Configuration(), new Query3_1(), args);
    System.exit(res);
  }

}
