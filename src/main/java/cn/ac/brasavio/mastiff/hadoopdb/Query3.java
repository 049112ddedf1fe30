/*
 * Defines a HadoopDB job that finds, for each supplier key, the latest ship date among ulineitem
 * rows whose order in uorders was placed after the -predicate value. The SQL in configureJob joins
 * the two tables on the order key, filters by order date and takes max(l_shipdate) per supplier.
 * It names the result columns suppkey and shipdate, the names JoinRecord reads. Map re-emits each
 * record as supplier key and ship date, and Reduce keeps the greatest date string per key, merging
 * maxima that arrive from separate map inputs.
 */
package cn.ac.brasavio.mastiff.hadoopdb;

import edu.yale.cs.hadoopdb.connector.DBWritable;
import edu.yale.cs.hadoopdb.exec.DBJobBase;
import edu.yale.cs.hadoopdb.util.HDFSUtil;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.ToolRunner;

public class Query3 extends DBJobBase {

  public static class Map extends MapReduceBase
          implements Mapper<LongWritable, JoinRecord, IntWritable, Text> {

    /**
     * Reused on every call; collect serializes their contents at once, so later overwrites leave
     * earlier output unchanged.
     */
    IntWritable outputKey = new IntWritable();
    Text outputValue = new Text();

    @Override
    public void map(LongWritable dummy, JoinRecord record, OutputCollector<IntWritable, Text> output, Reporter reporter)
            throws IOException {
      outputKey.set(record.getSuppKey());
      outputValue.set(record.getShipDate());
      output.collect(outputKey, outputValue);
    }
  }

  public static class Reduce extends MapReduceBase
          implements Reducer<IntWritable, Text, IntWritable, Text> {

    /**
     * One Text shared across keys; each call resets it and then overwrites it with the first
     * value, so no maximum carries over from the previous key.
     */
    Text max = new Text();
    @Override
    public void reduce(IntWritable key, Iterator<Text> fields, OutputCollector<IntWritable, Text> output, Reporter reporter)
            throws IOException {
      boolean first = true;
      max.set("");

      while (fields.hasNext()) {
        if (first) {
          // set copies the bytes, which matters because the framework may reuse one Text object
          // for every value the iterator returns.
          max.set(fields.next());
          first = false;
        } else {
          Text cur = fields.next();
          // Text compares raw bytes in order, so this picks the latest date only while all dates
          // share one fixed-width, year-first layout such as YYYY-MM-DD.
          int cmp = max.compareTo(cur);
          if (cmp < 0) {
            max.set(cur);
          }
        }
      }
      // Writes exactly one line per supplier key.
      output.collect(key, max);
    }

    @Override
    public void close() throws IOException {
      super.close();
    }

  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new Query3(), args);
    System.exit(res);
  }

  /**
   * readFields reads the aliases suppkey and shipdate from the current row; write throws because
   * the job never writes records.
   */
  static class JoinRecord implements DBWritable {
    private int suppkey;

    private String shipdate;

    public int getSuppKey() {
      return suppkey;
    }

    public String getShipDate() {
      return shipdate;
    }

    @Override
    public void readFields(ResultSet resultSet) throws SQLException {
      shipdate = resultSet.getString("shipdate");
      suppkey = resultSet.getInt("suppkey");
    }

    @Override
    public void write(PreparedStatement statement) throws SQLException {
      throw new UnsupportedOperationException("Unimplemented method write() called");
    }
  }

  /**
   * Prints usage and returns null on a bad flag value or a wrong count of positional arguments,
   * otherwise returns the finished JobConf.
   */
  protected JobConf configureJob(String... args) throws Exception {
    JobConf conf = new JobConf(Query3.class);

    // Set up the basic Hadoop job configuration components
    conf.setOutputKeyClass(IntWritable.class);
    conf.setOutputValueClass(Text.class);

    conf.setMapperClass(Map.class);
    conf.setReducerClass(Reduce.class);

    conf.setOutputFormat(TextOutputFormat.class);

    // default values
    Text predicate = new Text();

    List<String> other_args = new ArrayList<String>();
    for (int i = 0; i < args.length; ++i) {
      try {
        // A value-taking flag given last makes args[i] throw ArrayIndexOutOfBoundsException, which
        // is reported against args[i-1], the flag itself.
        if ("-m".equals(args[i])) {
          i++;
          conf.setNumMapTasks(Integer.parseInt(args[i]));
        } else if ("-r".equals(args[i])) {
          i++;
          conf.setNumReduceTasks(Integer.parseInt(args[i]));
        }  else if ("-predicate".equals(args[i])) {
          i++;
          predicate.set(args[i]);
        } else {
          other_args.add(args[i]);
        }
      } catch (NumberFormatException except) {
        System.out.println("ERROR: Integer expected instead of " + args[i]);
        printUsage();
        return null;
      } catch (ArrayIndexOutOfBoundsException except) {
        System.out.println("ERROR: Required parameter missing from " +
                args[i - 1]);
        printUsage();
        return null;
      }
    }
    if (other_args.size() != 1) {
      System.out.println("ERROR: Wrong number of parameters: " +
              other_args.size() + " instead of 2.");
      printUsage();
      return null;
    }

    conf.setJobName("Query3 - HadoopDB - predicate " + predicate);

    // Set the output path from the arguments
    Path outputPath = new Path(other_args.get(0));

    // Remove the old output directory
    HDFSUtil.deletePath(outputPath);

    // The old directory is deleted beforehand because FileOutputFormat's output check rejects a
    // job whose output directory already exists.
    FileOutputFormat.setOutputPath(conf, outputPath);

    // prepare the DB join query
    String userTable = "ulineitem";
    // The relation id names only ulineitem; uorders enters through the join in the query text.
    conf.set("hadoopdb.relation.id", userTable);

    // The reader is given by class name, so JoinRecord must load under that name wherever the job
    // runs.
    conf.set("hadoopdb.record.reader", JoinRecord.class.getName());

    // quotes in the predicate are doubled so it stays a single SQL literal
    conf.set("hadoopdb.sql.query", "select l.l_suppkey as suppkey, "
            + "max(l.l_shipdate) as shipdate from ulineitem as l, uorders as o where "
            + "l.l_orderkey = o.o_orderkey and "
            + "o.o_orderdate > '" + predicate.toString().replace("'", "''") + "' group by l.l_suppkey;");

    return conf;
  }

  /**
   * Returns -1 for use as an error status.
   */
  protected int printUsage() {
    System.out.println("Query3 [-m <maps>] [-r <reduces>] [-predicate <date>] <output>");
    return -1;
  }

}
