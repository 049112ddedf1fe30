/*
 * Loads one delimited text file from the local filesystem into Mastiff segments in a single
 * process, without submitting a MapReduce job. run builds a JobConf from command-line options and
 * a table configuration file, then calls configure, execute and close in that order. configure
 * checks the table description, stores DATE columns as LONG and builds one reused Row and a page
 * segment collector. It also opens a line reader on the first input path. execute feeds each line
 * through extractRow into the shared Row and passes the rows that parse to the collector, skipping
 * the rest.
 */
package cn.ac.brasavio.mastiff.etl;

import cn.ac.brasavio.mastiff.MConstants;
import cn.ac.brasavio.mastiff.etl.ISegmentCollector.TYPE;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce.TableDesc;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.LineRecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class LocalLoader extends Configured implements Tool {
	static final Log LOG = LogFactory.getLog(LocalLoader.class);
	
	String delimiter;
	/**
	 * Keeps the DATE types so extractRow knows which tokens to parse as dates, while the collector
	 * is given LONG in their place.
	 */
	DataType[][] originalTableSchema;
	SimpleDateFormat dateFormatter;
	String dateformat;
	int numFields;        // number of fields in each row.
	/**
	 * A single Row that each extractRow call overwrites and execute hands to sc.collect; its
	 * schema comes from the first schema group.
	 */
	Row row;
	ISegmentCollector sc;
	LineRecordReader lrr;
	
	public void configure(JobConf job) throws IOException {
		
		// get table schema
		TableDesc desc = MastiffMapReduce.getTableDesc(job, MConstants.DEFAULT_TABLE_TAG);
		if (desc == null) {
			throw new RuntimeException("No table defined in a local-loading job.");
		}
		
		// Each cluster must have exactly one algorithm and one coding type.
		int numClusters = desc.clusterTypes.size();
		if (numClusters != desc.clusterAlgos.length) {
			throw new RuntimeException("Please check the cluster algorithms, " + desc.clusterAlgos.length
					+ " algorithms provided while there are " + numClusters + " clusters.");
		}
		if (numClusters != desc.clusterCodingTypes.length) {
			throw new RuntimeException("Please check the cluster coding types, " + desc.clusterCodingTypes.length
					+ " coding types provided while there are " + numClusters + " clusters.");
		}
		
		// Only the first schema group sets the field count, and extractRow reads only that group.
		numFields = desc.tableSchema[0].length;
		originalTableSchema = desc.tableSchema;
		// dates are stored as longs
		DataType[][] tmpTypes = new DataType[originalTableSchema.length][];
		for (int i=0; i < originalTableSchema.length; i++) {
			tmpTypes[i] = new DataType[originalTableSchema[i].length];
			for (int j=0; j < tmpTypes[i].length; j++) {
				if (originalTableSchema[i][j] == DataType.DATE) {
					tmpTypes[i][j] = DataType.LONG;
				} else {
					tmpTypes[i][j] = originalTableSchema[i][j];
				}
			}
		}
		// Changed in place, so the desc handed to the segment collector below already sees LONG
		// for date columns.
		for (int i = 0; i < desc.clusterTypes.size(); i++) {
			for (int j=0; j < desc.clusterTypes.get(i).size(); j++) {
				if (desc.clusterTypes.get(i).get(j) == DataType.DATE) {
					desc.clusterTypes.get(i).set(j, DataType.LONG);
				}
			}
		}
		
		
		delimiter = MastiffMapReduce.getTableDelimiter(job);
		dateformat = MastiffMapReduce.getDateTypeFormat(job);
		dateFormatter = new SimpleDateFormat(dateformat);
		
		row = new Row(ETLUtils.getSchema(tmpTypes[0]));
		sc = AbstractSegmentCollector.getSegmentCollector(TYPE.PAGE, job, desc, Reporter.NULL);
		
		// Only the first input path is read. Qualifying it against the local filesystem makes it
		// resolve to local disk even when the default filesystem is not local.
		Path[] paths = FileInputFormat.getInputPaths(job);
		FileSystem localFS = FileSystem.getLocal(job);
		paths[0] = paths[0].makeQualified(localFS);
		FileStatus status = localFS.getFileStatus(paths[0]);
		FSDataInputStream in = localFS.open(paths[0]);
		// Reads the whole file, from offset 0 to its full length.
		lrr = new LineRecordReader(in, 
				0L, 
				status.getLen(),
				job);
		LOG.info("Open to read file " + paths[0] + " , length " + status.getLen());
	}
	
	public void close() throws IOException {
		// Null checks let close run after configure failed before setting these fields.
		if (sc != null) sc.close();
		if (lrr != null) lrr.close();
	}
	
	/**
	 * Millisecond totals per phase, logged and reset every MConstants.MASTIFF_DEBUG_ROWS lines.
	 */
	long readTime = 0;
	long extractTime = 0;
	long collectTime = 0;
	int debugRows = 0;
	public void execute() throws IOException {
		LongWritable lw = new LongWritable();
		Text text = new Text();
		long debugTime = System.currentTimeMillis();
		
		boolean hasLeft = lrr.next(lw, text);
		readTime += (System.currentTimeMillis()-debugTime);
		
		while (hasLeft) {
			debugRows++;
			
			debugTime = System.currentTimeMillis();
			boolean extracted = extractRow(text, row);
			extractTime += (System.currentTimeMillis()-debugTime);
			// A rejected line still counts in debugRows; the reader must advance here or the loop
			// would retry the same text forever.
			if (!extracted) {
				debugTime = System.currentTimeMillis();
				hasLeft = lrr.next(lw, text);
				readTime += (System.currentTimeMillis()-debugTime);
				continue;
			}
			
			debugTime = System.currentTimeMillis();
			sc.collect(row);
			collectTime += (System.currentTimeMillis()-debugTime);
			
			// This check only runs for rows that were collected, so the log fires only when a
			// collected row lands on a multiple.
			if (debugRows % MConstants.MASTIFF_DEBUG_ROWS == 0) {
				LOG.info("Read 500000 using " + readTime + " ms.");
				LOG.info("Extract 500000 using " + extractTime + " ms.");
				LOG.info("Collect 500000 using " + collectTime + " ms.");
				readTime = 0;
				extractTime = 0;
				collectTime = 0;
			}
			
			debugTime = System.currentTimeMillis();
			hasLeft = lrr.next(lw, text);
			readTime += (System.currentTimeMillis()-debugTime);
		}
	}
	
	protected boolean extractRow(Text text, Row row) {
		// StringTokenizer treats each character of delimiter as a separator and merges runs of
		// them, so empty fields vanish: "a||b" with "|" gives two tokens.
		StringTokenizer st = new StringTokenizer(text.toString(), delimiter);
		// Lines with too few tokens are rejected; extra tokens past numFields are ignored.
		if (st.countTokens() < numFields) return false;
		
		for (int i=0; i < numFields; i++) {
			String token = st.nextToken();
			if (originalTableSchema[0][i] == DataType.DATE) {
				try {
					Date date = dateFormatter.parse(token);
					// Stored as seconds since the epoch: a date parsed to 1500 ms becomes 1.
					long time = date.getTime()/1000;
					row.setValue(i, time);
				} catch (ParseException e) {
					// Earlier columns are already written into row, but the caller skips
					// collecting it.
					return false;
				}
			} else if (originalTableSchema[0][i] == DataType.BYTE) {
				// A BYTE column keeps only the first character of the token, cast to a byte.
				byte b = (byte)token.charAt(0);
				row.setValue(i, b);
			} else {
				row.parseValue(i, token);
			}
		}
		
		return true;
	}
	
	static int printUsage() {
	    System.out.println("LocalLoader [--tblconfig <configfile>] <input> <output>");
	    ToolRunner.printGenericCommandUsage(System.out);
	    // The -1 becomes the process exit code through main.
	    return -1;
	  }
	
	public int run(String[] args) throws Exception {
		JobConf conf = new JobConf(getConf(), LocalLoader.class);
		conf.setJobName("LocalLoader");
		
		// These values are placed in the configuration before option parsing, so the table
		// configuration file can still override them.
		conf.setLong("mapred.min.split.size", 128*1024*1024);
		conf.setLong("dfs.block.size", 64*1024*1024);
		
		conf.setInt("mastiff.sort.cluster", 5);
    	conf.setInt("mastiff.sort.column", 0);
		
		String configFile = null;
		List<String> other_args = new ArrayList<String>();
	    // Each flag consumes the next argument via ++i. If a flag is last, args[++i] throws and
	    // args[i-1] names that flag: with "-m" at the last index 3, i becomes 4 and args[3] is
	    // "-m".
	    for(int i=0; i < args.length; ++i) {
	        try {
	          if ("-m".equals(args[i])) {
	            conf.setNumMapTasks(Integer.parseInt(args[++i]));
	          } else if ("-r".equals(args[i])) {
	            conf.setNumReduceTasks(Integer.parseInt(args[++i]));
	          } else if("--tblconfig".equals(args[i])) {
	        	configFile = args[++i];  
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

	    if (configFile == null) {
	    	System.out.println("ERROR: No table configure file provided.");
	    	return printUsage();
	    }
	    // parse table configure file
	    if (MastiffMapReduce.parseTableConfigureFile(configFile, conf) < 0) {
	    	System.out.println("ERROR: Parse table configure file failed. Please check it.");
	    	return printUsage();
	    }
	    
	    FileInputFormat.setInputPaths(conf, other_args.get(0));
	    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));
	    
	    System.out.println("************ Begin Loading ************");
	    long start = System.currentTimeMillis();
	    
	    // configure must run before execute, because execute uses the reader, row and collector it
	    // creates.
	    configure(conf);
	    execute();
	    close();
	    
	    long walltime = System.currentTimeMillis()-start;
	    System.out.println("Finished loading using " + walltime + " ms.");
		return 0;
	}
	
	public static void main(String[] args) throws Exception {
		// ToolRunner handles the generic Hadoop options into the Configuration and passes only the
		// remaining arguments to run.
		int res = ToolRunner.run(new Configuration(), new LocalLoader(), args);
	    System.exit(res);
	}
}
