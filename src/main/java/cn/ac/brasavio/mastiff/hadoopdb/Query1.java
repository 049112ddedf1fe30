/*
 * Defines a HadoopDB job that counts ulineitem rows per ship date for dates after the -predicate
 * value. configureJob parses the flags and clears the output directory. It then stores the table
 * name, the record class and the SQL text in the JobConf, and the query's shipdate and count
 * aliases are the column names ShipDateRecord reads. Map emits each record's date and count, and
 * Reduce adds the counts that share a date before the totals are written as text lines.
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

/**
 * Generate a query to return the shipdates and the number of times an item was ordered on that date.
 *
 */
public class Query1 extends DBJobBase {

  /**
   * outputKey and outputValue are reused on every call; collect serializes them at once, so
   * overwriting them for the next record leaves earlier output unchanged.
   */
  static class Map extends MapReduceBase implements Mapper<LongWritable, ShipDateRecord, Text, IntWritable> {
    protected Text outputKey = new Text();
    protected IntWritable outputValue = new IntWritable();

    @Override
    public void
    map(LongWritable key, ShipDateRecord value, OutputCollector<Text, IntWritable> output, Reporter reporter)
            throws IOException {
      /**
       * Emit the ship date with its count
       */
      outputKey.set(value.getShipdate());
      outputValue.set(value.getCount());

      output.collect(outputKey, outputValue);
    }
  }

  /**
   * One date can arrive from several map inputs, each carrying its own grouped count, so the sum
   * is the total; counts 3 and 5 for one date give 8.
   */
  public static class Reduce extends MapReduceBase implements Reducer<Text, IntWritable, Text, IntWritable> {
    protected IntWritable outputValue = new IntWritable();

    @Override
    public void reduce(Text key, Iterator<IntWritable> values, OutputCollector<Text, IntWritable> output,
                       Reporter reporter) throws IOException {
      /**
       * Sum the counts for each ship date
       */
      int sum = 0;
      while (values.hasNext())
        sum += values.next().get();
      outputValue.set(sum);
      output.collect(key, outputValue);
    }
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new Query1(), args);
    System.exit(res);
  }

  /**
   * Prints usage and returns null on any argument error, otherwise returns the finished JobConf.
   */
  protected JobConf configureJob(String... args) throws Exception {
    JobConf conf = new JobConf(getClass());

    // Set up the basic Hadoop job configuration components
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(IntWritable.class);

    conf.setOutputFormat(TextOutputFormat.class);
    conf.setMapperClass(Map.class);
    conf.setReducerClass(Reduce.class);

    // default values
    Text predicate = new Text();

    List<String> other_args = new ArrayList<String>();
    for (int i = 0; i < args.length; ++i) {
      try {
        // A non-numeric value after -m or -r lands in the NumberFormatException branch, and a flag
        // given last lands in the ArrayIndexOutOfBoundsException branch, which names args[i-1],
        // the flag itself.
        if ("-m".equals(args[i])) {
          i++;
          conf.setNumMapTasks(Integer.parseInt(args[i]));
        } else if ("-r".equals(args[i])) {
          i++;
          conf.setNumReduceTasks(Integer.parseInt(args[i]));
        }  else if ("-predicate".equals(args[i])) {
          i++;
          predicate.set(args[i]);
        }else {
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
    // Exactly one positional argument, the output path, must remain after the flags.
    if (other_args.size() != 1) {
      System.out.println("ERROR: Wrong number of parameters: " +
              other_args.size() + " instead of 2.");
      printUsage();
      return null;
    }

    conf.setJobName("Query1 - HadoopDB - predicate " + predicate);

    // Set the output path from the arguments
    Path outputPath = new Path(other_args.get(0));

    // Remove the old output directory
    HDFSUtil.deletePath(outputPath);

    // The directory is deleted beforehand because FileOutputFormat's output check rejects a job
    // whose output directory already exists.
    FileOutputFormat.setOutputPath(conf, outputPath);

    conf.set("hadoopdb.relation.id", "ulineitem");
    // The record reader is given by class name, so ShipDateRecord must load under that name
    // wherever the job runs.
    conf.set("hadoopdb.record.reader", ShipDateRecord.class.getName());
    // quotes in the predicate are doubled so it stays a single SQL literal
    conf.set("hadoopdb.sql.query", "select l_shipdate as shipdate, count(l_shipdate) as count from ulineitem " +
                  "where l_shipdate > '" + predicate.toString().replace("'", "''") + "' group by l_shipdate;");

    return conf;
  }

  protected int printUsage() {
    System.out.println("Query1 [-m <maps>] [-r <reduces>] [-predicate <date>] <output>");
    return -1;
  }

  /**
   * readFields fills one result row by the aliases shipdate and count, so renaming either alias in
   * the query breaks the lookup; write throws because the job only reads.
   */
  @SuppressWarnings({"deprecation"})
  static class ShipDateRecord implements DBWritable {
    private String shipdate;
    private int count;

    public String getShipdate() {
      return shipdate;
    }

    public int getCount() {
      return count;
    }

    @Override
    public void readFields(ResultSet resultSet) throws SQLException {
      shipdate = resultSet.getString("shipdate");
      count = resultSet.getInt("count");
    }

    @Override
    public void write(PreparedStatement statement) throws SQLException {
      throw new UnsupportedOperationException("No write() impl.");
    }
  }
}
