/*
 * Sorts '|'-separated lineitem lines by two columns, then loads the sorted lines into the
 * nine-cluster lineitem layout, as two Hadoop jobs run one after the other. run copies -m and -r
 * into both job configurations. The reorder job writes to a temporary directory named after the
 * output, and the ETL job reads that directory and writes the output. The temporary directory is
 * deleted at the end. Both mappers parse lines with TPCHCatalog.extractRowFromLineItem.
 */
package cn.ac.brasavio.mastiff.tpch;

import cn.ac.brasavio.mastiff.etl.ETLKey;
import cn.ac.brasavio.mastiff.etl.MastiffETL;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

import static cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType.BYTE;
import static cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType.DOUBLE;
import static cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType.INT;
import static cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType.STRING;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Schema of the sorted lineitem table. run sorts the '|' lineitem lines by keyColumns (the reorder
 * job of MastiffETL), then loads them in TPCHCatalog's default lineitem layout.
 *
 * Arguments: [-m <i>maps</i>] [-r <i>reduces</i>] <i>in-dir</i> <i>out-dir</i>
 */
public class SortedLineItemEtl extends Configured implements Tool {

  /**
   * All 16 lineitem columns as a single row of types, so getSchema yields a one-element schema
   * list for the reorder job.
   */
  static DataType[][] lineItemTypes = {{INT, INT, INT, INT, INT, DOUBLE, 
	  DOUBLE, DOUBLE, BYTE, BYTE, INT, INT, INT, STRING, STRING, STRING}};

  /**
   * Sort key as indexes into the parsed row: column 10 first, then column 2.
   * extractRowFromLineItem stores both as ints, column 10 converted by ETLUtils.dateToInt.
   */
  static int[] keyColumns = {10, 2};
  DataType[] keyTypes = {INT, INT};
  /**
   * Nine clusters, one per row of columnsMapping, and the same count as TPCHCatalog's
   * lineitemPageSize, lineitemAlgorithm and lineitemCodingType, which preConfigure receives beside
   * it.
   */
  static DataType[][] clusterTypes = {
    {INT},
    {INT, INT}, 
    {INT},
    {INT, DOUBLE, DOUBLE, DOUBLE}, 
    {BYTE, BYTE},
    {INT},
    {INT},
    {INT},
    {STRING, STRING, STRING}
  };

  /**
   * Cluster i stores the columns listed at index i, typed by clusterTypes[i].
   */
  static int[][] columnsMapping = {
    {0},
    {1, 2},
    {3},
    {4, 5, 6, 7},
    {8, 9},
    {10},
    {11},
    {12},
    {13, 14, 15}
  };
  
  /**
   * Copies each inner array into its own list in order; for example, lineItemTypes gives one list
   * of 16 types, clusterTypes gives nine lists, and an empty array gives an empty list.
   */
  static List<List<DataType>> getSchema(DataType[][] types) {
    List<List<DataType>> schemaLists = new ArrayList<List<DataType>>();
    for (DataType[] rowTypes: types) {
      List<DataType> schema = new ArrayList<DataType>();
      for (DataType dt: rowTypes) {
        schema.add(dt);
      }
      schemaLists.add(schema);
    }
    return schemaLists;
  }

  static class SortedLineItemReorderMapper extends MastiffETL.MastiffReorderMapper {
    @Override
    protected boolean extractRow(Object value, Row r) {
      return TPCHCatalog.extractRowFromLineItem((Text) value, r);
    }
  }

  static class SortedLineItemEtlMapper extends MastiffETL.MastiffEtlMapper {
    @Override
    public void configure(JobConf job) {
      super.configure(job);
      // Types and columnsMapping come from this class, while page sizes, algorithms and coding
      // types come from TPCHCatalog. All of these are indexed by the same cluster number.
      preConfigure(job, lineItemTypes, clusterTypes, TPCHCatalog.lineitemPageSize,
          TPCHCatalog.lineitemAlgorithm, TPCHCatalog.lineitemCodingType, columnsMapping);
    }

    @Override
    protected boolean extractRow(Object value, Row row) {
      return TPCHCatalog.extractRowFromLineItem((Text) value, row);
    }
  }

  static class SortedLineItemEtlReducer extends MastiffETL.MastiffEtlReducer {
    @Override
    public void configure(JobConf job) {
      super.configure(job);
      preConfigure(job, clusterTypes);
    }
  }

  static int printUsage() {
    System.out.println("SortedLineItemEtl [-m <maps>] [-r <reduces>] <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public int run(String[] args) throws Exception {
    // Both configurations start from the same base. The mapper and reducer classes set by
    // initETLTool go only into conf, the ETL job.
    JobConf sortConf = new JobConf(getConf(), SortedLineItemEtl.class);
    JobConf conf = new JobConf(getConf(), SortedLineItemEtl.class);
    MastiffETL.initETLTool(conf, SortedLineItemEtlMapper.class, SortedLineItemEtlReducer.class);

    List<String> other_args = new ArrayList<String>();
    for (int i = 0; i < args.length; ++i) {
      try {
        if ("-m".equals(args[i])) {
          // args[++i] consumes the value after the flag, and the parsed count is copied into
          // sortConf so both jobs use it.
          conf.setNumMapTasks(Integer.parseInt(args[++i]));
          sortConf.setNumMapTasks(conf.getNumMapTasks());
        } else if ("-r".equals(args[i])) {
          conf.setNumReduceTasks(Integer.parseInt(args[++i]));
          sortConf.setNumReduceTasks(conf.getNumReduceTasks());
        } else {
          other_args.add(args[i]);
        }
      } catch (NumberFormatException except) {
        System.out.println("ERROR: Integer expected instead of " + args[i]);
        return printUsage();
      } catch (ArrayIndexOutOfBoundsException except) {
        System.out.println("ERROR: Required parameter missing from " + args[i-1]);
        return printUsage();
      }
    }
    if (other_args.size() != 2) {
      System.out.println("ERROR: Wrong number of parameters: " +
                         other_args.size() + " instead of 2.");
      return printUsage();
    }
    // Output "/data/li" gives "/data/li.sorted". This directory is the reorder job's output and
    // the ETL job's input.
    Path sorted = new Path(other_args.get(1) + ".sorted");

    // the reorder job: lines keyed by keyColumns, written back as text in key order
    sortConf.setJobName("Sort LineItem");
    MastiffMapReduce.setTableClusterTypes(sortConf, getSchema(lineItemTypes));
    MastiffETL.initSortedETLTool(sortConf, keyColumns);
    sortConf.setMapperClass(SortedLineItemReorderMapper.class);
    sortConf.setReducerClass(MastiffETL.MastiffReorderReducer.class);
    sortConf.setMapOutputKeyClass(ETLKey.class);
    sortConf.setMapOutputValueClass(Text.class);
    sortConf.setOutputKeyComparatorClass(ETLKey.Comparator.class);
    sortConf.setOutputKeyClass(NullWritable.class);
    sortConf.setOutputValueClass(Text.class);
    FileInputFormat.setInputPaths(sortConf, other_args.get(0));
    FileOutputFormat.setOutputPath(sortConf, sorted);
    // runJob waits for the job to finish and throws if it fails, so the ETL job starts only after
    // a completed sort.
    JobClient.runJob(sortConf);

    conf.setJobName("Sorted LineItem ETL");
    FileInputFormat.setInputPaths(conf, sorted);
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));
    JobClient.runJob(conf);
    // Reached only when both jobs succeed; if either throws, the intermediate directory stays in
    // place.
    sorted.getFileSystem(conf).delete(sorted, true);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new SortedLineItemEtl(), args);
    System.exit(res);
  }
}
