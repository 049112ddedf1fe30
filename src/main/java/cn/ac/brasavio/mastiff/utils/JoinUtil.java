/*
 * Command-line Hadoop tool that submits a map-only join job over several segment-file inputs. run
 * requires --numberTables N, followed by exactly N input paths and then one output path. Input i
 * is registered under table tag i, and the query file is parsed by
 * MastiffMapReduce.parseMapJoinQueryFile. EmptyMapper runs with zero reduce tasks. Output goes
 * through NullOutputFormat, while the file sink format is set to SEGMENT. Usage errors print a
 * message and the usage text and return -1.
 */
package cn.ac.brasavio.mastiff.utils;

import cn.ac.brasavio.mastiff.io.segmentfile.SegmentInputFormat;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.operators.FileSinkOperator;
import cn.ac.brasavio.mastiff.operators.MapJoinShooter;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.lib.NullOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class JoinUtil extends Configured implements Tool {

  /**
   * Returns -1 so that run can return it directly as the failure code.
   */
  static int printUsage() {
    System.out.println("JoinUtil [-m <maps>] [-r <reduces>] [--numberTables <#>] [--queryconfig <queryconfigfile>] <input>...<input> <output>");
    
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), JoinUtil.class);
    // Registers the map-join shooter by class name under the query shooter key.
    conf.set("mastiff.query.shooter", MapJoinShooter.class.getName());
    
    int numTables = 0;
    String queryConfigFile = null;
    List<String> other_args = new ArrayList<String>();
    for (int i = 0; i < args.length; ++i) {
      try {
        if ("-m".equals(args[i])) {
          conf.setNumMapTasks(Integer.parseInt(args[++i]));
        } else if ("-r".equals(args[i])) {
          conf.setNumReduceTasks(Integer.parseInt(args[++i]));
        } else if ("--numberTables".equals(args[i])) {
          // A non-integer value falls into the NumberFormatException handler below.
          numTables = Integer.parseInt(args[++i]);
        } else if ("--queryconfig".equals(args[i])) {
          queryConfigFile = args[++i];
        } else {
          other_args.add(args[i]);
        }
      } catch (NumberFormatException except) {
        System.out.println("ERROR: Integer expected instead of " + args[i]);
        return printUsage();
      } catch (ArrayIndexOutOfBoundsException except) {
        // i has already moved past the flag, so args[i - 1] names the flag that has no value.
        System.out.println("ERROR: Required parameter missing from " + args[i - 1]);
        return printUsage();
      }
    }
    // numTables stays 0 when --numberTables is missing, so leaving the flag out fails here, as
    // does any negative value.
    if (numTables <= 0) {
      System.out.println("ERROR: Wrong number of tables. Please check it.");
      return printUsage();      
    }
    // For example, --numberTables 2 needs three positional arguments: two inputs, then the output.
    if (other_args.size() != numTables + 1) {
      System.out.println("ERROR: Wrong number of parameters: " + other_args.size() + " instead of " + (numTables + 1) + " .");
      return printUsage();
    }
    conf.setJobName("MapJoinUtil");
    
    for (int i = 0; i < numTables; i++) {
      // The inputs get byte tags 0 to N-1, in the order they appear on the command line.
      SegmentInputFormat.addInputPaths(conf, (byte)i, other_args.get(i));
    }
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(numTables)));

    // The query file is checked only after the paths are set. Returning here abandons the JobConf
    // without submitting a job.
    if (queryConfigFile == null) {
      System.out.println("ERROR: No query configure file provided.");
      return printUsage();
    }
    MastiffMapReduce.parseMapJoinQueryFile(queryConfigFile, conf);
    
    conf.setOutputKeyClass(NullWritable.class);
    conf.setOutputValueClass(Text.class);

    conf.setMapOutputKeyClass(NullWritable.class);
    conf.setMapOutputValueClass(NullWritable.class);

    conf.setMapperClass(MastiffMapReduce.EmptyMapper.class);
    // no reduce
    conf.setNumReduceTasks(0);

    conf.setInputFormat(SegmentInputFormat.class);

    // Nothing is written through the job output format. The join output type comes from the file
    // sink format set below.
    conf.setOutputFormat(NullOutputFormat.class);
    // set join output type
    MastiffMapReduce.setFileSinkFormat(conf, FileSinkOperator.TYPE.SEGMENT);
    
    JobClient.runJob(conf);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new JoinUtil(), args);
    System.exit(res);
  }
}
