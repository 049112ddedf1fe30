/*
 * Configures and launches a merge job that reads SequenceFile byte pairs, passes them through
 * IdentityMapper unchanged and combines them in DistinctMerger, writing text output. Argument
 * parsing, the table-config load, the eight-cluster materialization, the schema derivation and the
 * distinct group-by settings follow the same steps and values as ClickStream. Reading of input
 * paths uses FileInputFormat rather than the segment input format.
 */
package cn.ac.brasavio.mastiff.tdw;

import cn.ac.brasavio.mastiff.MConstants;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.operators.Aggregations;
import cn.ac.brasavio.mastiff.operators.DistinctMerger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.mapred.lib.IdentityMapper;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ClickStream2 extends Configured implements Tool {

	private static final Log LOG = LogFactory.getLog(ClickStream2.class);

	/**
	 * Returns -1 so run can return it as the failure exit status.
	 */
	static int printUsage() {
		System.out.println("ClickStream [-m <maps>] [-r <reduces>] [--tblconfig <tblconfigfile>] <input> <output>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	public int run(String[] args) throws Exception {
		JobConf conf = new JobConf(getConf(), ClickStream2.class);
		
		String tblConfigFile = null;
		
		List<String> other_args = new ArrayList<String>();
		// Flags consume the next argument via ++i; the remaining arguments must be exactly the
		// input and output paths.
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
				System.out.println("ERROR: Integer expected instead of " + args[i]);
				return printUsage();
			} catch (ArrayIndexOutOfBoundsException except) {
				// A trailing flag with no value pushes i past the end; args[i-1] is that flag.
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
		
		// The table config is needed because getTableDesc below reads it from conf.
		if(tblConfigFile == null) {
			System.out.println("ERROR: No table configure file provided.");
			return printUsage();
		}
		
		MastiffMapReduce.parseTableConfigureFile(tblConfigFile, conf);
		
		conf.set("mastiff.shooter.type", "ROW");
		// Uses the default table tag for the description that the materialization is set against.
		MastiffMapReduce.TableDesc tblDesc = MastiffMapReduce.getTableDesc(conf, MConstants.DEFAULT_TABLE_TAG);
		MastiffMapReduce.MaterializationDesc desc = new MastiffMapReduce.MaterializationDesc();
		desc.clusters = new int[] {0, 1, 6, 7, 8, 9, 11, 13};
		desc.colProjs = new int[][] { {0}, {0}, {0}, {0}, {0}, {0}, {0} ,{0} };
		desc.colMapping = new int[][] {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}};
		MastiffMapReduce.setMaterializationDesc(conf, tblDesc, desc);
		
		// Fills each row slot with the type of the cluster column mapped to it, giving eight types
		// for eight slots.
		ClusterAccessor.DataType[] inputSchema = new ClusterAccessor.DataType[8];
		for (int i = 0; i < desc.clusters.length; i++) {
			for (int j = 0; j < desc.colProjs[i].length; j++)
				inputSchema[desc.colMapping[i][j]] = tblDesc.clusterTypes.get(desc.clusters[i]).get(desc.colProjs[i][j]);
		}
		
		// Same grouping layout as the first stage: key slot 7, aggregates on slots 0, 1, 2 and 6,
		// a count only on the first.
		int[][] keyCols = {{7}, {7}, {7}, {7}};
		int[][] aggCols = {{0}, {1}, {2}, {6}};
		int[] distinctKeys = {0, 1, 2, 6};
		
		Aggregations.AggFunction[][] aggFuncs = {
				{ new Aggregations.CountFunc() },
				{},
				{},
				{}
			};
		
		// Written under the same configuration keys ClickStream uses for the distinct group-by.
		MastiffMapReduce.setDataTypes(conf, "mastiff.input.key.schema", inputSchema);
		MastiffMapReduce.setTwoDimensionsArray(conf, "mastiff.distinct.groupby.key.columns", keyCols, "|", " ");
		MastiffMapReduce.setTwoDimensionsArray(conf, "mastiff.distinct.groupby.agg.columns", aggCols, "|", " ");
		MastiffMapReduce.setOneDimensionArray(conf, "mastiff.distinct.groupby.distinctkeys", distinctKeys, "|");
		MastiffMapReduce.setAggFunctions(conf, "mastiff.distinct.groupby.agg.funcs", aggFuncs);
		
		// Replaces the name set earlier in run; the job runs as "Distinct Merger".
		conf.setJobName("Distinct Merger");
	    conf.setOutputKeyClass(Text.class);
	    conf.setOutputValueClass(Text.class);
	    
	    // IdentityMapper forwards records as read, so the map output types match the BytesWritable
	    // pairs stored in the input SequenceFile.
	    conf.setMapOutputKeyClass(BytesWritable.class);
	    conf.setMapOutputValueClass(BytesWritable.class);
	    conf.setMapperClass(IdentityMapper.class);
	    conf.setReducerClass(DistinctMerger.class);
	    
	    // Reads SequenceFile input and writes plain text lines built from the Text key and value.
	    conf.setInputFormat(SequenceFileInputFormat.class);
	    conf.setOutputFormat(TextOutputFormat.class);

	    // The first positional argument is the input directory, the second the output directory.
	    FileInputFormat.setInputPaths(conf, new Path[]{new Path(
	        other_args.get(0))});
	    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

		// Blocks until completion and throws IOException on job failure.
		JobClient.runJob(conf);
		
		LOG.info("done");
	    return 0;
  }
  
  public static void main(String[] args) throws Exception {
    // The value returned by run becomes the process exit code.
    int res = ToolRunner.run(new JobConf(), new ClickStream2(), args);
    System.exit(res);
  }
}
