/*
 * Configures and launches a Hadoop job over segment files using the distinct group-by mapper and
 * reducer. run parses the -m, -r and --tblconfig options and exactly two positional paths (input,
 * output), then loads the table config. It then materializes eight clusters into an eight-column
 * row, derives the row's type schema and writes the key, aggregate and distinct column settings
 * into the JobConf. Output goes to a SequenceFile of byte pairs. CSMapper and CSReducer are nested
 * helpers: one emits a single fixed pair per mapper that saw input, the other counts values per
 * key.
 */
package cn.ac.brasavio.mastiff.tdw;

import cn.ac.brasavio.mastiff.MConstants;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentInputFormat;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.operators.Aggregations;
import cn.ac.brasavio.mastiff.operators.DistinctMapper;
import cn.ac.brasavio.mastiff.operators.DistinctReducer;
import cn.ac.brasavio.mastiff.operators.MastiffKey;
import cn.ac.brasavio.mastiff.utils.Bytes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ClickStream extends Configured implements Tool {
	
	/**
	 * Ignores the row contents; map only captures the collector so that close can emit one pair at
	 * task end.
	 */
	public static class CSMapper extends MapReduceBase implements
	Mapper<NullWritable, Row, BytesWritable, BytesWritable> {
		BytesWritable moKey = new BytesWritable();
		BytesWritable moValue = new BytesWritable();

		/**
		 * Stays null until the first map call, which is how close tells whether any record
		 * arrived.
		 */
		OutputCollector oc = null;

		@Override
		public void configure(JobConf job) {
			super.configure(job);
		}

		@Override
		public void map(
				NullWritable key,
				Row outputRow,
				OutputCollector<BytesWritable, BytesWritable> collector,
				Reporter reporter) throws IOException {
			// Keeps the first collector; later calls leave it unchanged.
			if (oc == null) {
				oc = collector;
			}
		}
		
		@Override
		public void close() throws IOException {
			// no collector when map was never called
			if (oc == null) {
				return;
			}
			// One fixed key/value pair is collected per mapper instance that processed at least
			// one record.
			byte[] data = "TEST".getBytes();
			byte[] value = "VALUE".getBytes();
			moKey.set(data, 0, data.length);
			moValue.set(value, 0, value.length);
			oc.collect(moKey, moValue);
		}
	}
	
	/**
	 * For count(*)
	 */
	public static class CSReducer
			extends MapReduceBase
			implements
			Reducer<BytesWritable, BytesWritable, BytesWritable, BytesWritable> {

		BytesWritable outputValue = new BytesWritable();

		@Override
		public void reduce(
				BytesWritable key,
				Iterator<BytesWritable> values,
				OutputCollector<BytesWritable, BytesWritable> collector,
				Reporter reporter)
				throws IOException {

			// Counts values by iterating, so three values under a key give count 3, encoded with
			// Bytes.toBytes and emitted under the same key.
			int count = 0;
			while (values.hasNext()) {
				values.next();
				count++;
			}

			byte[] data = Bytes.toBytes(count);
			outputValue.set(data, 0, data.length);
			collector.collect(key, outputValue);

		}
	}
	
	// analysis types
	static final String[] analysisTypes = { 
		"site_pvuvvv",
		"site_iv",
		"site_qv",
	};
	/**
	 * Maps each analysis type name to its array index as a byte, so "site_iv" maps to 1; it is
	 * filled once in the static block below.
	 */
	static final Map<String, Byte> analysisTypeMap = new HashMap<String, Byte>();

	static {
		for (int i = 0; i < analysisTypes.length; i++) {
			analysisTypeMap.put(analysisTypes[i], (byte) i);
		}
	}

	// schdl columns
	static final int SID_COL = 0;
	/**
	 * Column indexes 0 through 7 of the eight-column row.
	 */
	static final int PVID_COL = 1;
	static final int IP_COL = 2;
	static final int AGENT_COL = 3;
	static final int RURL_COL = 4;
	static final int URL_COL = 5;
	static final int QQ_COL = 6;
	static final int DOMAIN_COL = 7;

	private static final Log LOG = LogFactory.getLog(ClickStream.class);

/**
 * Returns -1 so run can return it directly and main passes it to System.exit.
 */
static int printUsage() {
	System.out.println("ClickStream [-m <maps>] [-r <reduces>] [--tblconfig <tblconfigfile>] <input> <output>");
	ToolRunner.printGenericCommandUsage(System.out);
	return -1;
}

public int run(String[] args) throws Exception {
	JobConf conf = new JobConf(getConf(), ClickStream.class);
	
	String tblConfigFile = null;
	
	List<String> other_args = new ArrayList<String>();
	// Each flag consumes the following argument through ++i; any other argument is kept as a
	// positional path.
	for(int i = 0; i < args.length; i++) {
		try {
			if ("-m".equals(args[i])) {
				conf.setNumMapTasks(Integer.parseInt(args[++i]));
			} else if ("-r".equals(args[i])) {
				conf.setNumReduceTasks(Integer.parseInt(args[++i]));
			} else if ("--tblconfig".equals(args[i])) {
				tblConfigFile = args[++i];
			} else {
				other_args.add(args[i]);
			}
		} catch (NumberFormatException except) {
			// Reached when a -m or -r value is not an integer; i already points at that value.
			System.out.println("ERROR: Integer expected instead of " + args[i]);
			return printUsage();
		} catch (ArrayIndexOutOfBoundsException except) {
			// Reached when a flag is the last argument, e.g. a lone "-m": i becomes 1, args[1]
			// throws, and args[i-1] names the flag.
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
	conf.setJobName("Distinct Partial");
	
	// The table tag must match the one passed to getTableDesc below.
	SegmentInputFormat.setInputPaths(conf, MConstants.DEFAULT_TABLE_TAG, other_args.get(0));
	FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));
	
	// Checked after the paths are set but before anything reads the table configuration.
	if(tblConfigFile == null) {
		System.out.println("ERROR: No table configure file provided.");
		return printUsage();
	}
	
	// Must run before getTableDesc, which reads the table description from conf.
	MastiffMapReduce.parseTableConfigureFile(tblConfigFile, conf);
	
	conf.set("mastiff.shooter.type", "ROW");
	MastiffMapReduce.TableDesc tblDesc = MastiffMapReduce.getTableDesc(conf, MConstants.DEFAULT_TABLE_TAG);
	MastiffMapReduce.MaterializationDesc desc = new MastiffMapReduce.MaterializationDesc();
	// Eight clusters, each projecting its column 0 into row slot i; cluster 13's column 0 lands in
	// slot 7.
	desc.clusters = new int[] {0, 1, 6, 7, 8, 9, 11, 13};
	desc.colProjs = new int[][] { {0}, {0}, {0}, {0}, {0}, {0}, {0} ,{0} };
	desc.colMapping = new int[][] {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}};
	MastiffMapReduce.setMaterializationDesc(conf, tblDesc, desc);
	
	// Slot colMapping[i][j] gets the type of column colProjs[i][j] in cluster clusters[i]; for i =
	// 7 that is slot 7 with cluster 13's column 0 type.
	ClusterAccessor.DataType[] inputSchema = new ClusterAccessor.DataType[8];
	for (int i = 0; i < desc.clusters.length; i++) {
		for (int j = 0; j < desc.colProjs[i].length; j++)
			inputSchema[desc.colMapping[i][j]] = tblDesc.clusterTypes.get(desc.clusters[i]).get(desc.colProjs[i][j]);
	}
	
	// Four groupings all keyed on slot 7, aggregating slots 0, 1, 2 and 6 respectively;
	// distinctKeys lists the same slots, and only the first grouping carries a CountFunc.
	int[][] keyCols = {{7}, {7}, {7}, {7}};
	int[][] aggCols = {{0}, {1}, {2}, {6}};
	int[] distinctKeys = {0, 1, 2, 6};
	
	Aggregations.AggFunction[][] aggFuncs = {
			{ new Aggregations.CountFunc() },
			{},
			{},
			{}
		};
	
	MastiffMapReduce.setDataTypes(conf, "mastiff.input.key.schema", inputSchema);
	// Arrays are stored as strings in conf using the separators passed here, under keys the mapper
	// and reducer side read.
	MastiffMapReduce.setTwoDimensionsArray(conf, "mastiff.distinct.groupby.key.columns", keyCols, "|", " ");
	MastiffMapReduce.setTwoDimensionsArray(conf, "mastiff.distinct.groupby.agg.columns", aggCols, "|", " ");
	MastiffMapReduce.setOneDimensionArray(conf, "mastiff.distinct.groupby.distinctkeys", distinctKeys, "|");
	MastiffMapReduce.setAggFunctions(conf, "mastiff.distinct.groupby.agg.funcs", aggFuncs);

	conf.setOutputKeyClass(BytesWritable.class);
	conf.setOutputValueClass(BytesWritable.class);
	// The map output types differ from the job output types, so both pairs must be declared.
	conf.setMapOutputKeyClass(MastiffKey.class);
	conf.setMapOutputValueClass(BytesWritable.class);
	conf.setMapperClass(DistinctMapper.class);
	conf.setReducerClass(DistinctReducer.class);
	conf.setInputFormat(SegmentInputFormat.class);
    conf.setOutputFormat(SequenceFileOutputFormat.class);

	// Blocks until the job finishes and throws IOException if it fails, so "done" is logged only
	// on success.
	JobClient.runJob(conf);
	
	LOG.info("done");
    return 0;
  }
  
  public static void main(String[] args) throws Exception {
    // ToolRunner applies generic Hadoop options to the conf before calling run; run's return value
    // becomes the exit status.
    int res = ToolRunner.run(new JobConf(), new ClickStream(), args);
    System.exit(res);
  }
}
