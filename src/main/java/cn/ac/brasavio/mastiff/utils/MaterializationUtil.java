/*
 * Runs a map-only Hadoop job that reads a segment-format table and writes selected columns of the
 * matching rows as text. run parses the -m, -r and --tblconfig options and requires exactly two
 * positional arguments, the input and the output path, plus a table configuration file. It loads
 * the table description, rewrites DATE column types as LONG and stores the description back in the
 * job configuration. It then attaches a fixed equality predicate and a fixed column
 * materialization, both built from that description, and submits the job with an identity mapper
 * and no reducers.
 */
package cn.ac.brasavio.mastiff.utils;

import cn.ac.brasavio.mastiff.MConstants;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentInputFormat;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.operators.Predicate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.mapred.lib.IdentityMapper;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MaterializationUtil extends Configured implements Tool {

  private static final Log LOG = LogFactory.getLog(MaterializationUtil.class);

  /**
   * Returns -1 so each failure path in run can return this call directly as the tool's exit code.
   */
  static int printUsage() {
    System.out
        .println("MaterializationUtil [-m <maps>] [-r <reduces>] "
            + "[--tblconfig <tblconfigfile>] <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public int run(String[] args) throws Exception {

    JobConf conf = new JobConf(getConf(), MaterializationUtil.class);

    String tblConfigFile = null;

    List<String> other_args = new ArrayList<String>();
    // Each flag consumes the following argument through ++i, so a flag at the end of args causes
    // the ArrayIndexOutOfBoundsException handled below.
    for (int i = 0; i < args.length; ++i) {
      try {
        if ("-m".equals(args[i])) {
          conf.setNumMapTasks(Integer.parseInt(args[++i]));
        } else if ("-r".equals(args[i])) {
          // This reduce count is replaced by zero before the job is submitted.
          conf.setNumReduceTasks(Integer.parseInt(args[++i]));
        } else if ("--tblconfig".equals(args[i])) {
          tblConfigFile = args[++i];
        } else {
          other_args.add(args[i]);
        }
      } catch (NumberFormatException except) {
        // i has already been advanced, so args[i] is the value that failed to parse, not the flag.
        System.out.println("ERROR: Integer expected instead of " + args[i]);
        return printUsage();
      } catch (ArrayIndexOutOfBoundsException except) {
        // i has run past the end here, so args[i - 1] is the flag left without a value; for args
        // {"-m"}, i becomes 1, args[1] throws, and args[0] is "-m".
        System.out.println("ERROR: Required parameter missing from " + args[i - 1]);
        return printUsage();
      }
    }

    // Make sure there are exactly 2 parameters left.
    if (other_args.size() != 2) {
      System.out.println("ERROR: Wrong number of parameters: " + other_args.size()
          + " instead of 2.");
      return printUsage();
    }

    conf.setJobName("Materialization Util");

    SegmentInputFormat.setInputPaths(conf, MConstants.DEFAULT_TABLE_TAG, other_args
        .get(0));

    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

    // The input and output paths are already set on conf, but with no table configuration the job
    // is never submitted.
    if (tblConfigFile == null) {
      System.out.println("ERROR: No table configure file provided.");
      return printUsage();
    } else {
      // First to parse the table configuration file
      MastiffMapReduce.parseTableConfigureFile(tblConfigFile, conf);
    }

    conf.set("mastiff.shooter.type", "ROW");

    MastiffMapReduce.TableDesc tblDesc = MastiffMapReduce.getTableDesc(conf,
        MConstants.DEFAULT_TABLE_TAG);

    // transfer all DATE type to LONG type
    for (int i = 0; i < tblDesc.tableSchema[0].length; ++i) {
      if (tblDesc.tableSchema[0][i] == ClusterAccessor.DataType.DATE) {
        tblDesc.tableSchema[0][i] = ClusterAccessor.DataType.LONG;
      }
    }
    for (int i = 0; i < tblDesc.clusterTypes.size(); ++i) {
      for (int j = 0; j < tblDesc.clusterTypes.get(i).size(); ++j) {
        if (tblDesc.clusterTypes.get(i).get(j) == ClusterAccessor.DataType.DATE) {
          tblDesc.clusterTypes.get(i).set(j, ClusterAccessor.DataType.LONG);
        }
      }
    }

    // Writes the modified description back into conf; the predicate and materialization setters
    // below also take tblDesc.
    MastiffMapReduce.setTableDesc(conf, tblDesc);

    String date_format = MastiffMapReduce.getDateTypeFormat(conf);
    @SuppressWarnings("unused")
    SimpleDateFormat sdf = new SimpleDateFormat(date_format);

    MastiffMapReduce.PredicateDesc predicateDesc = new MastiffMapReduce.PredicateDesc();
    // The predicate arrays are parallel: one entry for cluster 1, whose column 0 must equal the
    // IntWritable constant.
    predicateDesc.predicateClusters = new int[]{1};
    predicateDesc.predicateCols = new int[][]{{0}};
    predicateDesc.predicateTypes = new Predicate.Type[][]{{Predicate.Type.EQ}};
    predicateDesc.predicateConstants = new Object[][]{
      {new IntWritable(37750)}
   };
    MastiffMapReduce.setPredicateDesc(conf, tblDesc, predicateDesc);

    MastiffMapReduce.MaterializationDesc desc = new MastiffMapReduce.MaterializationDesc();
    // colProjs[k] lists the columns taken from clusters[k], and colMapping[k] gives each one's
    // output position: cluster 0 columns 0-3 go to 0-3, cluster 1 column 0 to 4, and cluster 2
    // columns 0-3 to 5-8.
    desc.clusters = new int[]{0, 1, 2};
    desc.colProjs = new int[][]{
        {0, 1, 2, 3},
        {0},
        {0, 1, 2, 3}
    };
    desc.colMapping = new int[][]{
        {0, 1, 2, 3},
        {4},
        {5, 6, 7, 8}
    };
    MastiffMapReduce.setMaterializationDesc(conf, tblDesc, desc);

    // Okay now output the materilization result
    conf.setOutputKeyClass(NullWritable.class);
    conf.setOutputValueClass(Row.class);
    conf.setMapOutputKeyClass(NullWritable.class);
    conf.setMapOutputValueClass(Row.class);

    // IdentityMapper passes each record unchanged, and with zero reducers the map output goes
    // straight to TextOutputFormat, which writes just the Row because the key is NullWritable.
    conf.setMapperClass(IdentityMapper.class);

    conf.setNumReduceTasks(0);

    conf.setInputFormat(SegmentInputFormat.class);
    conf.setOutputFormat(TextOutputFormat.class);

    // runJob blocks until the job ends and throws IOException if it fails, so 0 is returned only
    // after success.
    JobClient.runJob(conf);

    LOG.info("done");

    return 0;
  }

  public static void main(String[] args) throws Exception {
    // ToolRunner strips Hadoop's generic options into the configuration before passing the
    // remaining arguments to run.
    int res = ToolRunner.run(new JobConf(), new MaterializationUtil(), args);
    System.exit(res);
  }
}
