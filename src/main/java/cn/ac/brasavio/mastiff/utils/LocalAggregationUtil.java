/*
 * Runs the group-by aggregation inside the current process instead of submitting a MapReduce job.
 * run parses the same options as AggregationUtil and fills the JobConf from the table and query
 * files. configureReducer then builds a GroupByOutputOperator from the group-by reduce-side
 * description. execute reads the single SegmentInputFormat split and feeds each key/value record
 * to that operator, which writes to a file named output under the output directory.
 * configureReducer must run before execute, because execute uses the operator field that
 * configureReducer sets.
 */
package cn.ac.brasavio.mastiff.utils;

import cn.ac.brasavio.mastiff.MConstants;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentInputFormat;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.operators.CommonAggregationShooter;
import cn.ac.brasavio.mastiff.operators.ExpressionEvaluator;
import cn.ac.brasavio.mastiff.operators.GroupByOutputOperator;
import cn.ac.brasavio.mastiff.operators.MastiffKey;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class LocalAggregationUtil extends Configured implements Tool {
  
  
  /**
   * Built by configureReducer and used by execute. It is null until configureReducer has run.
   */
  GroupByOutputOperator mo;
  /**
   * Accessor for group-key clusters. It stays null when the reduce-side description has no group
   * types.
   */
  ClusterAccessor grpCA;
  ClusterAccessor aggCA;
  MastiffMapReduce.GroupByReduceSideDesc grpReduceDesc;
  
  static int printUsage() {
    System.out.println("LocalAggregationUtil [-m <maps>] [-r <reduces>] "
        + "[--tblconfig <tblconfigfile>] [--queryconfig <queryconfigfile>] <input> <output>");
    
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }
  
  @SuppressWarnings("unchecked")
  protected void configureReducer(JobConf job) {
    /** setup for reduce side **/
    this.grpReduceDesc = MastiffMapReduce.getGroupByReduceSideDesc(job);
    
    // When there are no group types, grpCA stays null and is passed as null to setKeyProjection
    // below.
    if (grpReduceDesc.grpTypes != null) {
      grpCA = new ClusterAccessor();
      grpCA.init(grpReduceDesc.grpTypes);
    }
    // The aggregate accessor is always created, unlike grpCA.
    aggCA = new ClusterAccessor();
    aggCA.init(grpReduceDesc.aggTypes);
    
    // The key evaluator is optional. When no class is configured, the operator receives a null
    // evaluator.
    Class<? extends ExpressionEvaluator> eeClz = MastiffMapReduce.getGroupByKeyEvaluator(job);
    ExpressionEvaluator ee = null;
    if (eeClz != null) {
      ee = ReflectionUtils.newInstance(eeClz, job);
    }
    // The original column types are read from two fixed configuration keys, one for group columns
    // and one for aggregate columns.
    ClusterAccessor.DataType[] grpOriginalTypes = MastiffMapReduce.getDataTypes(job,
        "mastiff.groupby.grp.original.types");
    ClusterAccessor.DataType[] aggOriginalTypes = MastiffMapReduce.getDataTypes(job,
        "mastiff.groupby.agg.original.types");
    mo = new GroupByOutputOperator();
    
    // setup key projection
    mo.setKeyProjection(grpCA, grpReduceDesc.grpProjections,
        grpOriginalTypes, ee);
    // set aggregation function
    mo.setAggFunctions(aggCA, grpReduceDesc.aggProjections,
        aggOriginalTypes,
        grpReduceDesc.aggFuncs);
    
    // Date values in the output are formatted with the pattern read from the configuration.
    String date_format = MastiffMapReduce.getDateTypeFormat(job);
    SimpleDateFormat formatter = new SimpleDateFormat(date_format);
    mo.setDateFormatter(formatter);
  }
  
  public void execute(JobConf conf) throws IOException {
    FileSystem fs = FileSystem.get(conf);
    
    SegmentInputFormat sif = new SegmentInputFormat();
    
    /** here, we have only one split in local mode **/
    InputSplit[] is = sif.getSplits(conf, 1);
    if (is != null && is.length == 1) {
      Path outputPath = FileOutputFormat.getOutputPath(conf);
      Path outputFile = new Path(outputPath, "output");
      RecordReader rr = sif.getRecordReader(is[0], conf, Reporter.NULL);
      MastiffKey key = (MastiffKey) rr.createKey();
      BytesWritable value = (BytesWritable) rr.createValue();
      
      // The true flag makes create overwrite an existing output file.
      FSDataOutputStream fout = fs.create(outputFile, true);
      
      try {
        // The same key and value objects are refilled for each record, and each pair is handed to
        // the operator, which writes to fout.
        while (rr.next(key, value)) {
          // process
          mo.process(key, value, fout);
        }
      } finally {
        // Closing both in finally releases the reader and the stream even if processing throws.
        rr.close();
        fout.close();
      }
    } else{
      // A null result, zero splits or more than one split all end here.
      throw new IOException("Current we just accept only one split in local mode.");
    }
  }
  
  @SuppressWarnings("unchecked")
  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), LocalAggregationUtil.class);
    conf.set("mastiff.query.shooter",
        CommonAggregationShooter.class.getName());
    
    String tblConfigFile = null;
    String queryConfigFile = null;
    List<String> other_args = new ArrayList<String>();
    for (int i = 0; i < args.length; ++i) {
      try {
        if ("-m".equals(args[i])) {
          conf.setNumMapTasks(Integer.parseInt(args[++i]));
        } else if ("-r".equals(args[i])) {
          conf.setNumReduceTasks(Integer.parseInt(args[++i]));
        } else if ("--tblconfig".equals(args[i])) {
          tblConfigFile = args[++i];
        } else if ("--queryconfig".equals(args[i])) {
          queryConfigFile = args[++i];
        } else {
          other_args.add(args[i]);
        }
      } catch (NumberFormatException except) {
        System.out.println("ERROR: Integer expected instead of " + args[i]);
        return printUsage();
      } catch (ArrayIndexOutOfBoundsException except) {
        System.out.println("ERROR: Required parameter missing from " + args[i - 1]);
        return printUsage();
      }
    }
    
    // Exactly two positional arguments are needed, the input and then the output.
    if (other_args.size() != 2) {
      System.out.println("ERROR: Wrong number of parameters: " + other_args.size() + " instead of 2.");
      return printUsage();
    }
    
    // set input and output
    SegmentInputFormat.setInputPaths(conf, MConstants.DEFAULT_TABLE_TAG, other_args.get(0));
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));
    
    // parse configure files
    if (tblConfigFile == null) {
      System.out.println("ERROR: No table configure file provided.");
      return printUsage();
    }
    if (queryConfigFile == null) {
      System.out.println("ERROR: No query configure file provided.");
      return printUsage();
    }
    // Must run before configureReducer, which reads the group-by description and types from the
    // JobConf.
    MastiffMapReduce.parseTableConfigureFile(tblConfigFile, queryConfigFile, conf);
    
    // set up reduce
    configureReducer(conf);
    
    // execute locally
    execute(conf);
    // 0 is reached only if execute finished without throwing.
    return 0;
  }
  
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new LocalAggregationUtil(), args);
    System.exit(res);
  }
}
