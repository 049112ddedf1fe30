/*
 * Computes, for line items shipped after a given date, total quantity, total extended price,
 * averages and row count for each return flag and line status pair. The SQL placed in the job
 * configuration groups rows inside each database. Record turns each result row into a flag, a
 * status and a TempAggValues partial. Map keys each partial by flag and status, and Reduce adds
 * the partials that share a key. configureJob builds the query, the record reader and the output
 * path from the command line.
 */
package cn.ac.brasavio.mastiff.hadoopdb;

import edu.yale.cs.hadoopdb.connector.DBWritable;
import edu.yale.cs.hadoopdb.exec.DBJobBase;
import edu.yale.cs.hadoopdb.util.HDFSUtil;

import java.io.DataInput;
import java.io.DataOutput;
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
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.ToolRunner;

public class Query4 extends DBJobBase {
	
	
	/**
	 * Emits each database partial unchanged under a key made of the return flag, one space and the
	 * line status; for example, flag A with status F gives the key "A F".
	 */
	static class Map extends MapReduceBase implements Mapper<LongWritable, Record, Text, TempAggValues> {

		protected Text outputKey = new Text();
		protected IntWritable outputValue = new IntWritable();
		
		public void map(LongWritable key, Record value, 
				OutputCollector<Text, TempAggValues> output, Reporter reporter)
		throws IOException {
			outputKey.set(value.getReturnFlag() + " " + value.getLineStatus());
			output.collect(outputKey, value.getAggValue());
		}
	}


	public static class Reduce extends MapReduceBase implements Reducer<Text, TempAggValues, Text, TempAggValues> {
		
		protected TempAggValues outputValue = new TempAggValues();
		
        public void reduce(Text key, Iterator<TempAggValues> values,
                OutputCollector<Text, TempAggValues> output, Reporter reporter)
                throws IOException {
        	// outputValue lives across reduce calls, so clearing it keeps the totals of the
        	// previous key out of this one.
        	outputValue.reset();
            while (values.hasNext()) {
            	// Partials with (sum_qty 10, count 2) and (sum_qty 5, count 1) add up to sum_qty
            	// 15 and count 3, which toString later prints as an average quantity of 5.0.
            	outputValue.add(values.next());
            }
            output.collect(key, outputValue);
        }
    }


	/**
	 * ToolRunner applies the generic Hadoop options, and the job's return code becomes the process
	 * exit status.
	 */
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(), new Query4(), args);
		System.exit(res);
	}

	protected JobConf configureJob(String... args) throws Exception {
		JobConf conf = new JobConf(this.getClass());
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(TempAggValues.class);
		conf.setOutputFormat(TextOutputFormat.class);

		conf.setMapperClass(Map.class);
		conf.setReducerClass(Reduce.class);

		Text predicate = new Text();
		List<String> other_args = new ArrayList<String>();
		// Each flag consumes the argument after it through args[++i], and anything else is
		// collected as a positional argument.
		for (int i = 0; i < args.length; ++i) {
			try {
				if ("-m".equals(args[i])) {
					conf.setNumMapTasks(Integer.parseInt(args[++i]));
				} else if ("-r".equals(args[i])) {
					conf.setNumReduceTasks(Integer.parseInt(args[++i]));
				} else if ("-predicate".equals(args[i])) {
					predicate.set(args[++i]);
				} else {
					other_args.add(args[i]);
				}
			} catch (NumberFormatException except) {
				// i has already been advanced, so args[i] is the value that failed to parse; for
				// example, "-m x" prints x.
				System.out.println("ERROR: Integer expected instead of " + args[i]);
				printUsage();
				return null;
			} catch (ArrayIndexOutOfBoundsException except) {
				// Reached when a flag is the last argument: args[++i] runs past the end, so args[i
				// - 1] is the flag itself, as with a lone "-r".
				System.out.println("ERROR: Required parameter missing from " + args[i - 1]);
				printUsage();
				return null;
			}
		}

		// Make sure exactly one parameter (the output path) remains
		if (other_args.size() != 1) {
			System.out.println("ERROR: Wrong number of parameters: " + other_args.size() + " instead of 2.");
			printUsage();
			return null;
		}

		conf.setJobName("Query4 - HadoopDB - predicate " + predicate);

		//Delete the output directory if it exists already
		Path outputPath = new Path(other_args.get(0));
		// The old output directory is removed because Hadoop's file output refuses to write into
		// one that already exists.
		HDFSUtil.deletePath(outputPath);

		FileOutputFormat.setOutputPath(conf, outputPath);

		// Escape single quotes so the predicate stays inside the SQL string literal
		String escapedPredicate = predicate.toString().replace("'", "''");

		// Names the relation and the class HadoopDB uses to turn each SQL result row into a Record
		// for the mapper.
		conf.set("hadoopdb.relation.id", "ulineitem");
		conf.set("hadoopdb.record.reader", Record.class.getName());
		// Only single quotes are doubled, so O'X becomes O''X and stays one literal; each database
		// groups its own rows, and Reduce merges groups that share a flag and status.
		conf.set("hadoopdb.sql.query", "select l_returnflag as returnflag, " +
				"l_linestatus as linestatus , " +
				"sum(l_quantity) as sum_qty,  " +
				"sum(l_extendedprice) as sum_price, " +
				"sum(l_discount) as sum_discount, " +
				"count(1) as count " +
				"from ulineitem " +
				"where l_shipdate > '" + escapedPredicate + "'" +
				" group by l_returnflag, l_linestatus;");
		return conf;
	}

	protected int printUsage() {
		System.out.println("Query4 [-m <maps>] [-r <reduces>] [-predicate <date>] <output>");
		return -1;
	}


	/**
	 * Partial aggregate carried from Record through Map and Reduce to the text output; partials
	 * combine by adding field by field.
	 */
	public static class TempAggValues implements Writable {


		private double sum_qty;
		private double sum_price;
		private double sum_discount;
		private int count;
		
		public TempAggValues() {
			sum_qty = 0;
			sum_price = 0;
			sum_discount = 0;
			count = 0;
		}

		public double getSumQty() {
			return sum_qty;
		}

		public double getSumPrice() {
			return sum_price;
		}

		public double getSumDiscount() {
			return sum_discount;
		}

		public int getCount() {
			return count;
		}
		
		public void reset() {
			sum_qty = 0;
			sum_price = 0;
			sum_discount = 0;
			count = 0;
		}
		
		public void add(TempAggValues other) {
			this.sum_qty += other.sum_qty;
			this.sum_discount += other.sum_discount;
			this.sum_price += other.sum_price;
			this.count += other.count;
		}
		
		/**
		 * Prints sum_qty, sum_price, the three averages (each sum divided by count) and then
		 * count; with a count of zero, double division gives NaN or Infinity for the averages.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(sum_qty).append(' ').append(sum_price).append(' ')
				.append(sum_qty / count).append(' ').append(sum_price / count).append(' ')
				.append(sum_discount / count).append(' ')
				.append(count);
			return sb.toString();
		}

		/**
		 * Reads the fields in the same order write emits them (quantity, discount, price, count),
		 * so the two methods must change together.
		 */
		public void readFields(DataInput in) throws IOException {
			sum_qty = in.readDouble();
			sum_discount = in.readDouble();
			sum_price = in.readDouble();
			count = in.readInt();
		}

		public void write(DataOutput out) throws IOException {
			out.writeDouble(sum_qty);
			out.writeDouble(sum_discount);
			out.writeDouble(sum_price);
			out.writeInt(count);
		}
	}


	/**
	 * Holds one result row, read by the column aliases in the SQL; write refuses use because rows
	 * are only read.
	 */
	static class Record implements DBWritable {

		private String returnflag;
		private String linestatus;
		private TempAggValues aggValue;
		
		public Record() {
			aggValue = new TempAggValues();
		}

		public String getReturnFlag() {
			return returnflag;
		}

		public String getLineStatus() {
			return linestatus;
		}

		public TempAggValues getAggValue() {
			return aggValue;
		}

		public void readFields(ResultSet resultSet) throws SQLException {
			returnflag = resultSet.getString("returnflag");
			linestatus = resultSet.getString("linestatus");
			// aggValue's private fields can be set directly because both classes are nested in
			// Query4.
			aggValue.sum_qty = resultSet.getDouble("sum_qty");
			aggValue.sum_price = resultSet.getDouble("sum_price");
			aggValue.sum_discount = resultSet.getDouble("sum_discount");
			aggValue.count = resultSet.getInt("count");
		}

		public void write(PreparedStatement statement) throws SQLException {
			throw new UnsupportedOperationException("No write() impl.");
		}
	}

}
