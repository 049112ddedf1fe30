/*
 * Command-line Hadoop tool that sets up and submits one aggregation MapReduce job over segment
 * files. run parses flags into a JobConf and requires exactly two positional arguments, an input
 * and an output, plus a table config file and a query config file.
 * MastiffMapReduce.parseTableConfigureFile adds the query settings to the JobConf. The job then
 * uses DummyMapper, GroupByMergeReducer, SegmentInputFormat and text output, and JobClient.runJob
 * blocks until it ends. Every usage error prints a message and the usage text and returns -1,
 * which main passes to System.exit.
 */
package cn.ac.brasavio.mastiff.utils;

import cn.ac.brasavio.mastiff.MConstants;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentInputFormat;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.operators.CommonAggregationShooter;
import cn.ac.brasavio.mastiff.operators.MastiffKey;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@SuppressWarnings("deprecation")
public class AggregationUtil extends Configured implements Tool {

  /**
   * Prints the usage line and Hadoop's generic options, then returns -1 so callers can return its
   * result directly as the failure code.
   */
  static int printUsage() {
    System.out.println("AggregationUtil [-m <maps>] [-r <reduces>] "
        + "[--tblconfig <tblconfigfile>]  [--queryconfig <queryconfigfile>] <input> <output>");

    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  @SuppressWarnings("unchecked")
  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), AggregationUtil.class);
    conf.set("mastiff.query.shooter",
        CommonAggregationShooter.class.getName());

    String tblConfigFile = null;
    String queryConfigFile = null;
    List<String> other_args = new ArrayList<String>();
    for (int i = 0; i < args.length; ++i) {
      try {
        if ("-m".equals(args[i])) {
          // Each option reads the next argument through ++i. When the option is the last argument,
          // args[++i] throws ArrayIndexOutOfBoundsException, which is caught below. For example,
          // with args {"-m"}, i becomes 1 and the access fails.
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
        // i has already moved past the flag, so args[i] is the value that failed to parse.
        System.out.println("ERROR: Integer expected instead of " + args[i]);
        return printUsage();
      } catch (ArrayIndexOutOfBoundsException except) {
        // args[i - 1] is the flag that has no value after it.
        System.out.println("ERROR: Required parameter missing from " + args[i - 1]);
        return printUsage();
      }
    }

    // Positional arguments are whatever is left after the options. Exactly input then output is
    // required, so one path or three paths fail here before any paths are set.
    if (other_args.size() != 2) {
      System.out.println("ERROR: Wrong number of parameters: " + other_args.size() + " instead of 2.");
      return printUsage();
    }
    conf.setJobName("AggregationUtil");
    
    // There is only one input, so it is registered under the default table tag.
    SegmentInputFormat.setInputPaths(conf, MConstants.DEFAULT_TABLE_TAG, other_args.get(0));
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

    // The config files are checked after the paths are set. Returning here drops the JobConf, and
    // no job is submitted.
    if (tblConfigFile == null) {
      System.out.println("ERROR: No table configure file provided.");
      return printUsage();
    }
    if (queryConfigFile == null) {
      System.out.println("ERROR: No query configure file provided.");
      return printUsage();
    }
    MastiffMapReduce.parseTableConfigureFile(tblConfigFile, queryConfigFile, conf);
    
    // the keys are text
    conf.setOutputKeyClass(Text.class);
    // the values are text
    conf.setOutputValueClass(Text.class);

    // the keys are shoot value  (mastiffkey)
    conf.setMapOutputKeyClass(MastiffKey.class);
    // the values are serialized cluster (bytes)
    conf.setMapOutputValueClass(BytesWritable.class);

    // The mapper emits MastiffKey/BytesWritable pairs as declared above. The reducer's Text/Text
    // output is written by TextOutputFormat.
    conf.setMapperClass(MastiffMapReduce.DummyMapper.class);
    conf.setReducerClass(MastiffMapReduce.GroupByMergeReducer.class);

    conf.setInputFormat(SegmentInputFormat.class);

    conf.setOutputFormat(TextOutputFormat.class);
    // runJob blocks until the job finishes and throws IOException if the job fails, so 0 is
    // returned only after a successful job.
    JobClient.runJob(conf);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new AggregationUtil(), args);
    System.exit(res);
  }
}
