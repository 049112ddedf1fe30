/*
 * Finds, for each customer, the latest order date among orders that are joined to line items and
 * placed after a given date. The configured SQL joins ulineitem and uorders on the order key and
 * takes the maximum order date per customer inside each database. JoinRecord reads each result
 * row, Map emits the customer key with its date, and Reduce keeps the greatest date per customer.
 * configureJob supplies the query, the record class and the output path from the command line.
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

public class Query5 extends DBJobBase {
	
	/**
	 * Re-keys each row by customer, so dates for the same customer from different databases meet
	 * in one reduce call.
	 */
	public static class Map extends MapReduceBase 
		implements Mapper<LongWritable, JoinRecord, IntWritable, Text> {
		IntWritable outputKey = new IntWritable(); 
		Text outputValue = new Text();
		public void map(LongWritable dummy, JoinRecord record,
				OutputCollector<IntWritable, Text> output, Reporter reporter)
		throws IOException {
			outputKey.set(record.getCustKey());
			outputValue.set(record.getOrderDate());
			output.collect(outputKey, outputValue);
		}
		
	}
	public static class Reduce extends MapReduceBase 
		implements Reducer<IntWritable, Text, IntWritable, Text> {
		/**
		 * Reused across calls; copying with set keeps the stored maximum independent of the Text
		 * objects the iterator hands out.
		 */
		Text max = new Text();
		Text cur;
		int cmp;
		public void reduce(IntWritable key, Iterator<Text> fields,
				OutputCollector<IntWritable, Text> output, Reporter reporter)
				throws IOException {
			boolean first = true;
			max.set("");
			while( fields.hasNext() ){
				// The first value seeds max without a comparison, and later values replace it only
				// when strictly greater.
				if( first ){
					max.set(fields.next());
					first = false;
					continue;
				}
					
				cur = fields.next();
				// Text.compareTo compares bytes, so the dates are ordered as strings; "1995-03-01"
				// against "1996-01-02" gives a negative result, and the later date is kept.
				cmp = max.compareTo(cur); 
				if( cmp < 0 ){
					max.set(cur);
				}
				
			}
			// Writes one line per customer: the key, a tab, then the greatest date.
			output.collect(key, max);
		}

		@Override
		public void close() throws IOException {
			super.close();
		}
		
	}

    public static void main(String[] args) throws Exception {
            int res = ToolRunner.run(new Configuration(), new Query5(), args);
            System.exit(res);
    }

    
    /**
     * Holds one result row, read by the aliases custkey and orderdate; write refuses use because
     * rows are only read.
     */
    static class JoinRecord implements DBWritable {

            private int custkey;
            private String orderdate; 

            public int getCustKey() {
                    return custkey;
            }
            
            public String getOrderDate() {
                return orderdate;
         }
            
            public void readFields(ResultSet resultSet) throws SQLException {
            	custkey = resultSet.getInt("custkey");
            	orderdate = resultSet.getString("orderdate");
        }
            
        public void write(PreparedStatement statement) throws SQLException {
                    throw new UnsupportedOperationException("Unimplemented method write() called");
                }
        }


    protected JobConf configureJob(String... args) throws Exception {
        JobConf conf = new JobConf(Query5.class);
        conf.setOutputKeyClass(IntWritable.class);
        conf.setOutputValueClass(Text.class);
        conf.setMapperClass(Map.class);
        conf.setReducerClass(Reduce.class);
        conf.setOutputFormat(TextOutputFormat.class);

        Text predicate = new Text();

        List<String> other_args = new ArrayList<String>();
        // Parses the same way as Query4: each flag consumes the next argument, a missing value is
        // reported by naming the flag args[i-1], and a bad number by naming args[i].
        for(int i=0; i < args.length; ++i) {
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
                        System.out.println("ERROR: Integer expected instead of " + args[i]);
                        printUsage();
                        // Any parse failure returns null instead of a configuration.
                        return null;
                } catch (ArrayIndexOutOfBoundsException except) {
                        System.out.println("ERROR: Required parameter missing from " +
                                        args[i-1]);
                        printUsage();
                        return null;
                }
        }

        // Make sure exactly one parameter (the output path) is left.
        if (other_args.size() != 1) {
                System.out.println("ERROR: Wrong number of parameters: " +
                                other_args.size() + " instead of 2.");
                printUsage();
                return null;
        }

        conf.setJobName("Query5 - HadoopDB - predicate " + predicate);

        //Delete the output directory if it exists already
        Path outputPath = new Path(other_args.get(0));
        // Removes a previous output directory, which Hadoop's file output would otherwise reject.
        HDFSUtil.deletePath(outputPath);

        FileOutputFormat.setOutputPath(conf, outputPath);

        // Escape single quotes so the predicate stays inside the SQL string literal
        String escapedPredicate = predicate.toString().replace("'", "''");

        // The join and the maximum run inside each database, so the same customer can come back
        // from several databases; that is why Reduce takes the maximum again.
        conf.set("hadoopdb.relation.id", "ulineitem");
        conf.set("hadoopdb.record.reader", JoinRecord.class.getName());
        // Doubling single quotes keeps the predicate inside its literal; for example, 1995'x
        // becomes 1995''x.
        conf.set("hadoopdb.sql.query", 
            "select o.o_custkey as custkey, " +
            "max(o.o_orderdate) as orderdate " +
            "from ulineitem as l, uorders as o " +
            "where l.l_orderkey = o.o_orderkey " +
            "and o.o_orderdate > '" + escapedPredicate +"' " + 
            "group by o.o_custkey;");
        return conf;
    }

    /**
     * Prints usage; configureJob does not use the -1 it returns.
     */
    protected int printUsage() {
        System.out.println("Query5 [-m <maps>] [-r <reduces>] [-predicate <date>] <output>");
        return -1;
    }
}
