/*
 * Configures and submits a Hadoop job in which each map task's QueryShooter reads one segment of
 * its split, scans a single column cluster and groups and aggregates it with a pipelined
 * aggregator. The results go out as key/value pairs through a GroupByReduceSinkWriter. Every
 * cluster, column, function and coding setting comes from static fields of Query3_1, so run and
 * initShooter describe the same layout. The job configuration also carries the page-meta flag that
 * run sets and initShooter reads back. initShooter must run before next, and close releases the
 * segment reader.
 */
package cn.ac.brasavio.mastiff.tpch;

import static cn.ac.brasavio.mastiff.tpch.Query3_1.q2_aggCols;
import static cn.ac.brasavio.mastiff.tpch.Query3_1.q2_aggFuncs;
import static cn.ac.brasavio.mastiff.tpch.Query3_1.q2_grpAlgo;
import static cn.ac.brasavio.mastiff.tpch.Query3_1.q2_grpCT;
import static cn.ac.brasavio.mastiff.tpch.Query3_1.q2_grpCluster;
import static cn.ac.brasavio.mastiff.tpch.Query3_1.q2_grpCols;
import static cn.ac.brasavio.mastiff.tpch.Query3_1.q2_inputClusters;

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
import cn.ac.brasavio.mastiff.operators.ScanOperator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Query3_2 extends Configured implements Tool {

  /**
   * Named under "mastiff.query.shooter" in run, so the map side finds it by class name; next pulls
   * grouped rows until the writer reports no more.
   */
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
      // sr stays null if initShooter never ran or failed before the reader was built, so close is
      // safe to call in that case too.
      if (sr != null) {
        sr.close();
      }
    }
    
    @Override
    public long getPos() throws IOException {
      // Position and progress are reported as 0 however much has been read.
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
      // Only index 0 of the split's offset, length and PMS-offset arrays is used, so this reader
      // covers the split's first segment. The last argument is the page-meta flag that run turns
      // off.
      sr = new SegmentFile.SegmentReader(job, fs, segPath, ss.getSegId(), 512 * 1024,
          segOffsets[0], segLengths[0], segPMSOffsets[0], 
          MastiffMapReduce.getReadMastiffPageMeta(job));
          
      // One accessor per cluster of the input schema; index i matches cluster i, so q2_grpCluster
      // selects the grouping cluster's accessor below.
      clusterSchema = ETLUtils.getSchema(q2_inputClusters);
      numClusters = clusterSchema.size();
      accessors = new ClusterAccessor[numClusters];
      for (int i = 0; i < numClusters; ++i) {
        accessors[i] = new ClusterAccessor();
        accessors[i].init(clusterSchema.get(i));
      }

      // The PMS is loaded before any cluster reader is created from this segment reader.
      sr.loadPMS();
      
      SegmentFile.ClusterReader cr = sr.newClusterReader(q2_grpCluster, false);
      Decoder scanDecompressor = EnDecode.getDecoder(-1, 
          accessors[q2_grpCluster].getFixedLen(), q2_grpAlgo,
          q2_grpCT);
      ScanOperator scanOp = ScanOperator.getScanOperator(
          q2_grpCT, q2_grpCluster, 0, cr, -1,
          scanDecompressor);
      
      // The one scanOp serves as both the aggregation input and the grouping-key input, because
      // both column sets live in q2_grpCluster. Each role gets its own accessor built from the
      // cluster's accessor.
      GroupByOperator grpOp = ETLUtils.generateGroupByOperator(
          scanOp, q2_aggCols, q2_grpCluster, q2_aggFuncs, 
          new ClusterAccessor(accessors[q2_grpCluster]), 
          scanOp, 
          q2_grpCols, q2_grpCluster, new ClusterAccessor(
              accessors[q2_grpCluster]),
          Aggregations.AggregatorType.PIPELINED);
      
      reducer = new GroupByReduceSinkWriter();
      // Output keys are the q2_grpCols columns of the grouping cluster, matching the key schema
      // that run gives the reduce side.
      reducer.setKeyProjection(
          new ClusterAccessor(accessors[q2_grpCluster]), q2_grpCols);
      reducer.setOperator(grpOp);
    }

    @Override
    public boolean next(MastiffKey key, BytesWritable value)
        throws IOException {
      try {
        return reducer.next(key, value);
      } catch (OperationException e) {
        // The OperationException and its stack trace are folded into the text of an IOException,
        // because the shooter interface only lets IOException through.
        throw new IOException(StringUtils.stringifyException(e));
      }
    }

    @Override
    public Configuration getConf() {
      // When no configuration was set, a fresh Configuration is built on every call, so changes
      // made to it are not kept.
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
        .println("Query3_2 [-m <maps>] [-r <reduces>] <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    // Returns -1 so that run can hand the result straight back as the tool's exit code.
    return -1;
  }

  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), Query3_2.class);
    conf.setJobName("Query3 - stage2");
    conf.set("mastiff.query.shooter",
        QueryShooter.class.getName());
    // The key schema and the value schema both come from the grouping cluster, matching the
    // shooter, where group and aggregate columns share that cluster.
    MastiffMapReduce.initMastiffReduceJobs(conf, 
        ETLUtils.getSchema(q2_inputClusters[q2_grpCluster]), 
        q2_grpCols, 
        ETLUtils.getSchema(q2_inputClusters[q2_grpCluster]), 
        q2_aggCols, q2_aggFuncs);
    MastiffMapReduce.initMastiffJobs(conf);
    // initShooter reads this flag back with getReadMastiffPageMeta and passes it to the segment
    // reader.
    MastiffMapReduce.setReadMastiffPageMeta(conf, false);

    List<String> other_args = new ArrayList<String>();
    // A flag takes the next argument via ++i. For {"in","out","-m"}, i becomes 3, the array access
    // fails, and the message names args[2], "-m". For "-r x", i already points at "x" when parsing
    // fails, so "x" is printed.
    for (int i = 0; i < args.length; ++i) {
      try {
        if ("-m".equals(args[i])) {
          conf.setNumMapTasks(Integer.parseInt(args[++i]));
        } else if ("-r".equals(args[i])) {
          conf.setNumReduceTasks(Integer.parseInt(args[++i]));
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

    // Exactly two positional arguments must remain: the input path, then the output path.
    if (other_args.size() != 2) {
      System.out.println("ERROR: Wrong number of parameters: "
          + other_args.size() + " instead of 2.");
      return printUsage();
    }
    SegmentInputFormat.setInputPaths(conf, MConstants.DEFAULT_TABLE_TAG, other_args.get(0));
    // Single-element algorithm and coding-type arrays, matching the one cluster the shooter
    // decodes.
    TPCHCatalog.setTableDesc(conf, MConstants.DEFAULT_TABLE_TAG, q2_inputClusters,
        new Compression.Algorithm[] { q2_grpAlgo }, new Encoder.CodingType[] { q2_grpCT });
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

    // runJob blocks until the job ends and throws if it fails, so 0 is returned only after a
    // successful run.
    JobClient.runJob(conf);

    return 0;
  }
  
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new Query3_2(), args);
    System.exit(res);
  }

}
