/*
 * Sets up and runs one MapReduce ETL job for a TPC-H table. run parses the options into the
 * JobConf, storing the table name and the layout under TABLE and LAYOUT. The tasks read those keys
 * back in configure. The mapper picks the lineitem or orders catalog entries, with the page size,
 * algorithm and coding types of the chosen layout. The reducer takes only the cluster types.
 * extractRow then parses each text line with the catalog parser that matches the table.
 */
package cn.ac.brasavio.mastiff.tpch;

import cn.ac.brasavio.mastiff.etl.MastiffETL;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Loads the lineitem or the orders table from dbgen's '|'-separated text into the cluster layout
 * of TPCHCatalog: the default layout (read by Query1, Query3_1 and Query4), or with -layout 0 the
 * uncompressed MV layout (read by Query2 and Query5_1).
 *
 * Arguments: [-m <i>maps</i>] [-r <i>reduces</i>] [-layout 0] lineitem|orders <i>in-dir</i>
 * <i>out-dir</i>
 */
public class TPCHEtl extends Configured implements Tool {
  /**
   * These job keys carry the table and the layout from the client to the map and reduce tasks.
   */
  static final String TABLE = "tpch.etl.table";
  static final String LAYOUT = "tpch.etl.layout";

  static class TPCHEtlMapper extends MastiffETL.MastiffEtlMapper {
    boolean lineitem;

    @Override
    public void configure(JobConf job) {
      super.configure(job);
      // Any value other than "lineitem" selects orders; run lets only lineitem or orders through.
      lineitem = "lineitem".equals(job.get(TABLE));
      // Only the exact string "0" selects layout 0. Any other -layout value, or none at all, gives
      // the default layout.
      boolean layout0 = "0".equals(job.get(LAYOUT));
      if (lineitem) {
        preConfigure(job, TPCHCatalog.lineitemTypes, TPCHCatalog.lineitemClusterTypes,
            layout0 ? TPCHCatalog.lineitemPageSize0 : TPCHCatalog.lineitemPageSize,
            layout0 ? TPCHCatalog.lineitemAlgorithm0 : TPCHCatalog.lineitemAlgorithm,
            layout0 ? TPCHCatalog.lineitemCodingTypes0 : TPCHCatalog.lineitemCodingType,
            TPCHCatalog.lineitemColumnsMapping);
      } else {
        preConfigure(job, TPCHCatalog.ordersTypes, TPCHCatalog.ordersClusterTypes,
            layout0 ? TPCHCatalog.ordersPageSize0 : TPCHCatalog.ordersPageSize,
            layout0 ? TPCHCatalog.ordersAlgorithm0 : TPCHCatalog.ordersAlgorithm,
            layout0 ? TPCHCatalog.ordersCodingTypes0 : TPCHCatalog.ordersCodingTypes,
            TPCHCatalog.ordersColumnsMapping);
      }
    }

    @Override
    protected boolean extractRow(Object value, Row row) {
      // The cast holds because the job reads text lines; the result is whatever the catalog parser
      // returns for that line.
      return lineitem ? TPCHCatalog.extractRowFromLineItem((Text) value, row)
          : TPCHCatalog.extractRowFromOrders((Text) value, row);
    }
  }

  static class TPCHEtlReducer extends MastiffETL.MastiffEtlReducer {
    @Override
    public void configure(JobConf job) {
      super.configure(job);
      // The reducer gets the same cluster types under both layouts; only the mapper's settings
      // depend on LAYOUT.
      preConfigure(job, "lineitem".equals(job.get(TABLE)) ? TPCHCatalog.lineitemClusterTypes
          : TPCHCatalog.ordersClusterTypes);
    }
  }

  static int printUsage() {
    System.out.println("TPCHEtl [-m <maps>] [-r <reduces>] [-layout 0] lineitem|orders <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    // -1 becomes the process exit code through ToolRunner.run and System.exit in main.
    return -1;
  }

  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), TPCHEtl.class);
    MastiffETL.initETLTool(conf, TPCHEtlMapper.class, TPCHEtlReducer.class);

    List<String> other_args = new ArrayList<String>();
    // Each option consumes its value with ++i. When the value is missing, args[++i] throws and the
    // handler below reports args[i-1]. For example, with args of just "-m", i becomes 1, args[1]
    // throws, and args[0] ("-m") is printed.
    for (int i = 0; i < args.length; ++i) {
      try {
        if ("-m".equals(args[i])) {
          conf.setNumMapTasks(Integer.parseInt(args[++i]));
        } else if ("-r".equals(args[i])) {
          conf.setNumReduceTasks(Integer.parseInt(args[++i]));
        } else if ("-layout".equals(args[i])) {
          conf.set(LAYOUT, args[++i]);
        } else {
          other_args.add(args[i]);
        }
      } catch (NumberFormatException except) {
        // Here i already points at the bad value, so "-m four" prints "four".
        System.out.println("ERROR: Integer expected instead of " + args[i]);
        return printUsage();
      } catch (ArrayIndexOutOfBoundsException except) {
        System.out.println("ERROR: Required parameter missing from " + args[i-1]);
        return printUsage();
      }
    }
    // Make sure there are exactly 3 parameters left, the first naming a table.
    if (other_args.size() != 3 || !other_args.get(0).matches("lineitem|orders")) {
      System.out.println("ERROR: Wrong parameters: " + other_args);
      return printUsage();
    }
    conf.set(TABLE, other_args.get(0));
    conf.setJobName("TPC-H " + other_args.get(0) + " ETL");
    FileInputFormat.setInputPaths(conf, other_args.get(1));
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(2)));

    // runJob blocks until the job ends and throws IOException if it fails, so 0 is returned only
    // on success.
    JobClient.runJob(conf);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new TPCHEtl(), args);
    System.exit(res);
  }
}
