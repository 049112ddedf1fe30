/*
 * Runs a Hadoop job that parses '|'-separated text lines into rows and writes them in the flow
 * table's clustered layout. The mapper and reducer only override configure, handing the
 * FlowCatalog arrays to the shared MastiffETL base classes after the base configure has run. The
 * mapper also supplies the line parsing through extractRow. run sets split and block sizes,
 * registers both classes, then parses -m, -r and exactly two paths before submitting the job.
 */
package cn.ac.brasavio.mastiff.flow;

import cn.ac.brasavio.mastiff.etl.MastiffETL;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Loads the flow table from text input files, whose lines hold fields
 * separated by '|', into the cluster layout described by FlowCatalog.
 *
 * Arguments: [-m <i>maps</i>] [-r <i>reduces</i>] <i>in-dir</i> <i>out-dir</i> 
 */
public class FlowEtl extends Configured implements Tool {
  static final Log LOG = LogFactory.getLog(FlowEtl.class);

  static class FlowEtlMapper extends MastiffETL.MastiffEtlMapper {
    @Override
    public void configure(JobConf job) {
      super.configure(job);
      preConfigure(job, FlowCatalog.flowTypes, FlowCatalog.flowClusterTypes, FlowCatalog.flowPageSize,
          FlowCatalog.flowAlgorithm, FlowCatalog.flowCodingType, FlowCatalog.flowColumnsMapping);
    }
    
    /**
     * 解析原始数据到Row
     */
    @Override
    protected boolean extractRow(Object value, Row row) {
      // StringTokenizer treats adjacent '|' as one separator, so an empty field yields no token;
      // later values shift left, or the line becomes too short and is rejected.
      StringTokenizer st = new StringTokenizer(value.toString(), "|");
      //不合法的行
      if (st.countTokens() < row.size()) {
        return false;
      }
      
      // At most NUM_FIELDS tokens are used and extra tokens are ignored. Column LONG_FIELD
      // (evtime) is stored as a Long and every other column as an Integer; a non-numeric or
      // out-of-range token makes valueOf throw NumberFormatException out of this method.
      for (int f = 0; (st.hasMoreTokens() && f < FlowRecord.NUM_FIELDS); ++f) {
        String token = st.nextToken();
        if( f == FlowRecord.LONG_FIELD ) {
          row.setValue(f, Long.valueOf(token));
        }else {
          row.setValue(f, Integer.valueOf(token));
        }
      }
      
      return true;
    }
  }

  static class FlowEtlReducer extends MastiffETL.MastiffEtlReducer {
    @Override
    public void configure(JobConf job) {
      super.configure(job);
      preConfigure(job, FlowCatalog.flowClusterTypes);
    }
  }

  static int printUsage() {
    System.out.println("FlowEtl [-m <maps>] [-r <reduces>] <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), FlowEtl.class);

    conf.setJobName("Flow Table ETL");

    // The minimum split size is 600 MB (629145600 bytes), so a map reads at least that much unless
    // a file is smaller; output blocks are 256 MB.
    conf.setLong("mapred.min.split.size", 600*1024*1024L);
    conf.setLong("dfs.block.size", 256*1024*1024L);

    MastiffETL.initETLTool(conf, FlowEtlMapper.class, FlowEtlReducer.class);

    List<String> other_args = new ArrayList<String>();
    for (int i = 0; i < args.length; ++i) {
      try {
        if ("-m".equals(args[i])) {
          // A flag consumes the following argument through ++i. A flag given as the last argument
          // raises ArrayIndexOutOfBoundsException, and the handler then reports args[i-1], which
          // is the flag itself because i was already advanced.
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
    FileInputFormat.setInputPaths(conf, other_args.get(0));
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

    // runJob blocks until the job ends and throws IOException if it fails, so reaching return 0
    // means the job succeeded.
    JobClient.runJob(conf);
    return 0;
  }
  
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new FlowEtl(), args);
    System.exit(res);
  }
}
