/*
 * Builds Hadoop (old mapred API) jobs that scan, filter, group and join column-cluster tables, and
 * carries every query description to the tasks as plain strings in the job configuration. Each
 * descriptor class has a setter that flattens its arrays into text, using spaces between columns
 * and "|" (or another given separator) between clusters or groups, and a getter that tokenizes the
 * text back. parseTableConfigureFile and parseQueryFile read properties files and write table,
 * group-by and predicate keys; parseMapJoinQueryFile does the same for each joined table. The
 * mappers and reducers read these keys in configure and build a GroupByMergeOperator once per
 * task. The table file must be parsed before the query file, because query parsing looks up column
 * types in the TableDesc it produced.
 */
package cn.ac.brasavio.mastiff.mapred;

import cn.ac.brasavio.mastiff.MConstants;
import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.io.coding.Compression;
import cn.ac.brasavio.mastiff.io.coding.Encoder;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentInputFormat;
import cn.ac.brasavio.mastiff.operators.Aggregations;
import cn.ac.brasavio.mastiff.operators.ExpressionEvaluator;
import cn.ac.brasavio.mastiff.operators.FileSinkOperator;
import cn.ac.brasavio.mastiff.operators.GroupByMergeOperator;
import cn.ac.brasavio.mastiff.operators.MastiffKey;
import cn.ac.brasavio.mastiff.operators.Predicate;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.StringUtils;

/**
 * Implementing MConstants brings interface constants such as DEFAULT_TABLE_TAG, DEFAULT_PAGESIZE
 * and DEFAULT_SEGMENT_BUFSIZE into scope unqualified.
 */
public class MastiffMapReduce implements MConstants {

	/**
	 * Merges partial aggregates for each group key on the reduce side and emits one Text key/value
	 * pair per group. Its whole setup comes from the configuration keys written by
	 * setGroupByReduceSideDesc and parseQueryFile.
	 */
	public static class GroupByMergeReducer extends MapReduceBase implements
			Reducer<MastiffKey, BytesWritable, Text, Text> {

		/**
		 * Built once in configure and reused by every reduce call. grpCA stays null when the job
		 * has no grouping key.
		 */
		GroupByMergeOperator mo;
		ClusterAccessor grpCA, aggCA;
		GroupByReduceSideDesc desc;
		@Override
		public void close() throws IOException {
			super.close();
		}

		@Override
		public void configure(JobConf job) {
			super.configure(job);
			// Reads the reduce-side keys; the aggregation schema, projections and functions are
			// required, while the group parts may be absent.
			desc = getGroupByReduceSideDesc(job);
			
			// A null grouping schema means whole-input aggregation; grpCA then stays null and is
			// handed on as null to setKeyProjection.
			if(desc.grpTypes != null){
				grpCA = new ClusterAccessor();
				grpCA.init(desc.grpTypes);
			}

			aggCA = new ClusterAccessor();
			aggCA.init(desc.aggTypes);

			// The key evaluator is optional: with no class configured, ee stays null and the
			// operator receives null.
			Class<? extends ExpressionEvaluator> eeClz = getGroupByKeyEvaluator(job);
			ExpressionEvaluator ee = null;
			if (eeClz != null)
				ee = ReflectionUtils.newInstance(eeClz, job);

			// These hold the cluster types as written before DATE was replaced by LONG.
			// getDataTypes returns null when a key is absent, which is the case for the group
			// types when no grouping columns were given.
			ClusterAccessor.DataType[] grp_original_types = getDataTypes(
					job, "mastiff.groupby.grp.original.types");
			ClusterAccessor.DataType[] agg_original_types = getDataTypes(
					job, "mastiff.groupby.agg.original.types");

			mo = new GroupByMergeOperator();
			mo.setKeyProjection(grpCA, desc.grpProjections, grp_original_types, ee);
			mo.setAggFunctions(aggCA, desc.aggProjections,
					agg_original_types, desc.aggFuncs);

			// The pattern defaults to "yyyy-MM-dd" when unset. The formatter is passed to the
			// operator along with the original types set above.
			String date_format = getDateTypeFormat(job);
			SimpleDateFormat formatter = new SimpleDateFormat(date_format);
			mo.setDateFormatter(formatter);
		}

		/**
		 * got <grpKey, agg1PartialResult, agg2PartialResult ..., aggnPartialResult>
		 */
		@Override
		public void reduce(MastiffKey key, Iterator<BytesWritable> values,
				OutputCollector<Text, Text> collector, Reporter reporter)
			throws IOException {
			// Hadoop calls this once per distinct MastiffKey. process consumes the whole value
			// iterator, after which getKey and getValue return the merged text, so exactly one
			// pair is collected per group.
			mo.process(key, values);
			Text outKey = mo.getKey();
			Text outValue = mo.getValue();
			collector.collect(outKey, outValue);
		}
	}

	/**
	 * Decodes each row with the column types in "mastiff.map.value.schema" and writes it as one
	 * text line of space-separated values under a NullWritable key.
	 */
	public static class MapSideMapper<K, V> extends MapReduceBase implements
			Mapper<MastiffKey, BytesWritable, NullWritable, Text> {
		ClusterAccessor ca;
		/**
		 * Reused for every record; offset and pos are set once in configure, and map only replaces
		 * data and length.
		 */
		ValPair vp = new ValPair();
		int numColumns;
		Text outputValue = new Text();

		@Override
		public void configure(JobConf job) {
			super.configure(job);
			ClusterAccessor.DataType[] typesArray = getDataTypes(job,
					"mastiff.map.value.schema");
			List<ClusterAccessor.DataType> typesList = Arrays.asList(typesArray);
			ca = new ClusterAccessor();
			ca.init(typesList);
			vp.offset = 0;
			vp.pos = 0;

			// Cached so map does not query the accessor's column count for every record.
			numColumns = ca.getNumColumns();
		}

		@Override
		public void map(MastiffKey key, BytesWritable value,
				OutputCollector<NullWritable, Text> collector, Reporter reporter)
				throws IOException {
			// getBytes returns the backing buffer, which can be longer than the record, so the
			// valid length must come from getLength.
			vp.data = value.getBytes();
			vp.length = value.getLength();
			ca.deserialize(vp);

			// Every column is followed by a space, so the line ends with one. For three values 1,
			// x and 2 the output is "1 x 2 ". A null value is written as the text "null".
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < numColumns; i++) {
				sb.append(ca.getValue(i)).append(' ');
			}
			outputValue.set(sb.toString());
			// With a NullWritable key, TextOutputFormat writes only the value and no key/value
			// separator.
			collector.collect(NullWritable.get(), outputValue);
		}

	}

	/**
	 * Same group-by merge as GroupByMergeReducer, but it parses the configuration inline and uses
	 * the shorter operator overloads, which take no original types, key evaluator or date
	 * formatter. initMastiffJobs installs this class as the reducer.
	 */
	public static class MastiffReducer extends MapReduceBase implements
			Reducer<MastiffKey, BytesWritable, Text, Text> {
		GroupByMergeOperator mo;
		ClusterAccessor grpCA, aggCA;
		int[] grpProjections;
		int[] aggProjections;
		Aggregations.AggFunction[] aggFunctions;

		@Override
		public void close() throws IOException {
			super.close();
		}

		@Override
		public void configure(JobConf job) {
			super.configure(job);
			// Reads the same keys that getGroupByReduceSideDesc reads; an absent or empty group
			// schema leaves grpCA null.
			String grpKeySchema = job.get("mastiff.reduce.groupkey.schema");
			if ((grpKeySchema == null) || (grpKeySchema.length() == 0))
				grpCA = null;
			else {
				// The default StringTokenizer delimiters are whitespace characters (space, tab,
				// newline, carriage return, form feed), so this accepts any whitespace between
				// type names.
				StringTokenizer st = new StringTokenizer(grpKeySchema);
				List<ClusterAccessor.DataType> grpKeyTypes =
					new ArrayList<ClusterAccessor.DataType>();
				while (st.hasMoreTokens()) {
					grpKeyTypes.add(ClusterAccessor.DataType.valueOf(st
							.nextToken()));
				}

				grpCA = new ClusterAccessor();
				grpCA.init(grpKeyTypes);
			}

			String grpKeyProjection = job.get("mastiff.reduce.grpkey.projections");
			if ((grpKeyProjection == null)
					|| (grpKeyProjection.length() == 0))
				grpProjections = null;
			else {
				StringTokenizer st = new StringTokenizer(grpKeyProjection);
				// countTokens is taken before any token is consumed, so the array size equals the
				// number of projections.
				grpProjections = new int[st.countTokens()];
				for (int i = 0; st.hasMoreTokens(); ++i) {
					grpProjections[i] = Integer.valueOf(st.nextToken());
				}
			}

			// No null check here: the aggregation schema, projections and functions must all be
			// present, or the tokenizer constructor throws NullPointerException.
			String aggKeySchema = job.get("mastiff.reduce.aggkey.schema");
			StringTokenizer st = new StringTokenizer(aggKeySchema);
			List<ClusterAccessor.DataType> aggKeyTypes =
				new ArrayList<ClusterAccessor.DataType>();
			while (st.hasMoreTokens()) {
				aggKeyTypes.add(ClusterAccessor.DataType.valueOf(st
						.nextToken()));
			}

			aggCA = new ClusterAccessor();
			aggCA.init(aggKeyTypes);

			String aggKeyProjection = job.get("mastiff.reduce.aggkey.projections");
			st = new StringTokenizer(aggKeyProjection);
			aggProjections = new int[st.countTokens()];
			for (int i = 0; st.hasMoreTokens(); ++i) {
				aggProjections[i] = Integer.valueOf(st.nextToken());
			}

			String aggFunctionStr = job.get("mastiff.reduce.aggfunctions");
			st = new StringTokenizer(aggFunctionStr);
			aggFunctions = new Aggregations.AggFunction[st.countTokens()];
			for (int i = 0; st.hasMoreTokens(); ++i) {
				// Each name must match an AggFuncType constant exactly, otherwise valueOf throws
				// IllegalArgumentException. Every token produces a new function object.
				aggFunctions[i] = Aggregations.createGroupByFunction(Aggregations.AggFuncType
						.valueOf(st.nextToken()));
			}

			mo = new GroupByMergeOperator();
			mo.setKeyProjection(grpCA, grpProjections);
			mo.setAggFunctions(aggCA, aggProjections, aggFunctions);
		}

		@Override
		public void reduce(MastiffKey key, Iterator<BytesWritable> values,
				OutputCollector<Text, Text> collector, Reporter reporter)
				throws IOException {
			mo.process(key, values);
			Text outKey = mo.getKey();
			Text outValue = mo.getValue();
			collector.collect(outKey, outValue);
		}
	}

	/**
	 * Identity mapper that forwards each input record unchanged. initMastiffJobs pairs it with
	 * MastiffReducer.
	 */
	public static class DummyMapper<K, V> extends MapReduceBase implements
			Mapper<K, V, K, V> {
		public void map(K key, V value, OutputCollector<K, V> collector,
				Reporter reporter) throws IOException {
			collector.collect(key, value);
		}
	}

	/**
	 * Discards every record, so a job using it produces no map output.
	 */
	public static class EmptyMapper<K, V> extends MapReduceBase implements
			Mapper<K, V, K, V> {
		public void map(K key, V value, OutputCollector<K, V> collector,
				Reporter reporter) throws IOException {
		}
	}

	static final Log LOG = LogFactory.getLog(MastiffMapReduce.class);

	/**
	 * E.g. <mastiff.reduce.key.schema> <int string integer>, thus, this key has
	 * three columns and the types are int, string and integer respectively
	 * 
	 * @param job
	 * @param keyTypes
	 */
	public static void initMastiffJoinKey(JobConf job,
			List<ClusterAccessor.DataType> keyTypes) {
		// Types are joined with single spaces and the trailing space is removed, so [LONG, DATE]
		// becomes "LONG DATE". An empty list throws, because deleteCharAt(-1) is out of range.
		StringBuilder sb = new StringBuilder();
		for (ClusterAccessor.DataType dt : keyTypes) {
			sb.append(dt.toString()).append(' ');
		}
		sb.deleteCharAt(sb.length() - 1);
		job.set("mastiff.reduce.key.schema", sb.toString());
	}

	/**
	 * E.g. <mastiff.reduce.value.schema.i> <int string integer>, thus, the value of
	 * table(with tag) has three columns and the types are int, string and
	 * integer respectively
	 * 
	 * @param tag
	 * @param job
	 * @param valueTypes
	 */
	public static void initMastiffJoinValues(byte tag, JobConf job,
			List<ClusterAccessor.DataType> valueTypes) {
		StringBuilder sb = new StringBuilder();
		for (ClusterAccessor.DataType dt : valueTypes) {
			sb.append(dt.toString()).append(' ');
		}
		// Unlike the key and output helpers, an empty list is accepted and stored as an empty
		// string.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		// The tag is appended as a decimal number, so tag 1 writes
		// "mastiff.reduce.value.schema.1".
		job.set("mastiff.reduce.value.schema." + tag, sb.toString());
	}

	/**
	 * E.g. <mastiff.reduce.output.schema> <int string integer>, thus, the final
	 * output has three columns and the types are int, string and integer
	 * respectively
	 * 
	 * @param job
	 * @param outputTypes
	 */
	public static void initMastiffJoinOutput(JobConf job,
			List<ClusterAccessor.DataType> outputTypes) {
		StringBuilder sb = new StringBuilder();
		for (ClusterAccessor.DataType dt : outputTypes) {
			sb.append(dt.toString()).append(' ');
		}
		// keyTypes has the same rule: an empty list makes deleteCharAt(-1) throw.
		sb.deleteCharAt(sb.length() - 1);
		job.set("mastiff.reduce.output.schema", sb.toString());
	}

	/**
	 * E.g. <mastiff.join.tables> <0 1 1 2>, thus, join table 0 with table 1,
	 * and then join the result with table 2
	 * 
	 * @param job
	 * @param joinOrders
	 */
	public static void initMastiffJoinOrders(JobConf job, byte[] joinOrders) {
		// Bytes are appended as signed decimal numbers, so {0, 1, 2} is stored as "0 1 2". The
		// array must not be empty.
		StringBuilder sb = new StringBuilder();
		for (byte tag : joinOrders) {
			sb.append(tag).append(' ');
		}
		sb.deleteCharAt(sb.length() - 1);
		job.set("mastiff.join.tables", sb.toString());

	}

	/**
	 * Reads a two-level list: "|" separates groups and spaces separate function names within a
	 * group, so "A B|C" yields [[A, B], [C]]. Returns null when the key is absent.
	 */
	public static Aggregations.AggFunction[][] getAggFunctions(Configuration conf,
			String argument) {

		String aggFunctionStr = conf.get(argument);
		if (aggFunctionStr == null)
			return null;

		StringTokenizer st = new StringTokenizer(aggFunctionStr, "|");
		Aggregations.AggFunction[][] aggFuncs = new Aggregations.AggFunction[st.countTokens()][];
		for (int i = 0; st.hasMoreTokens(); ++i) {
			// trim turns the single-space placeholder written for an empty group into an empty
			// string, which gives a zero-length function array for that group.
			StringTokenizer st1 = new StringTokenizer(st.nextToken().trim(), " ");
			aggFuncs[i] = new Aggregations.AggFunction[st1.countTokens()];
			for (int j = 0; st1.hasMoreTokens(); ++j) {
				aggFuncs[i][j] = Aggregations.createGroupByFunction(Aggregations.AggFuncType
						.valueOf(st1.nextToken()));
			}
		}
		return aggFuncs;
	}

	/**
	 * Inverse of getAggFunctions: each group's type names are joined with spaces and followed by
	 * "|", and the final "|" is removed. funcs must have at least one group.
	 */
	public static void setAggFunctions(Configuration conf, String argument,
			Aggregations.AggFunction[][] funcs) {

		StringBuilder sb = new StringBuilder();
		for (Aggregations.AggFunction[] aggFuncs : funcs) {
			if (aggFuncs.length != 0) {
				for (Aggregations.AggFunction aggFunc : aggFuncs) {
					sb.append(aggFunc.getType().toString()).append(" ");
				}
				// Replaces the trailing space of the group with the group separator.
				sb.replace(sb.length() - 1, sb.length(), "|");
			} else {
				// An empty group is written as a single space because StringTokenizer skips empty
				// tokens between adjacent "|" characters. Without the placeholder the group would
				// disappear on reading and later groups would shift to lower indexes.
				sb.append(" ").append("|");
			}
		}
		sb.deleteCharAt(sb.length() - 1);
		conf.set(argument, sb.toString());
	}

	/**
	 * Map-side group-by settings. grpCluster and aggCluster index the table's clusters; grpCluster
	 * is -1 when there are no grouping columns. aggType selects the aggregator strategy.
	 */
	static public class GroupByMapSideDesc {
		public int grpCluster;

		public int[] grpCols;

		public int aggCluster;
		public int[] aggCols;

		public Aggregations.AggFunction[] aggFuncs;

		public Aggregations.AggregatorType aggType;
	}

	/**
	 * Group columns are optional and the cluster index is read only when they exist; aggregation
	 * columns and functions are required, since a null string makes StringTokenizer throw.
	 */
	public static GroupByMapSideDesc getGroupByMapSideDesc(Configuration job) {

		GroupByMapSideDesc desc = new GroupByMapSideDesc();

		String grpKeyProjection = job.get("mastiff.map.grpkey.projections");
		if ((grpKeyProjection == null) || (grpKeyProjection.length() == 0)) {
			desc.grpCols = null;
			desc.grpCluster = -1;
		} else {
			StringTokenizer st = new StringTokenizer(grpKeyProjection, " ");
			desc.grpCols = new int[st.countTokens()];
			for (int i = 0; st.hasMoreTokens(); ++i) {
				desc.grpCols[i] = Integer.valueOf(st.nextToken());
			}
			// Falls back to -1 when grouping columns are present but no cluster index was stored.
			desc.grpCluster = job.getInt("mastiff.groupby.key.cluster", -1);
		}
		String aggKeyProjection = job.get("mastiff.map.aggkey.projections");
		StringTokenizer st = new StringTokenizer(aggKeyProjection, " ");
		desc.aggCols = new int[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); ++i) {
			desc.aggCols[i] = Integer.valueOf(st.nextToken());
		}
		desc.aggCluster = job.getInt("mastiff.groupby.agg.cluster", -1);

		String aggFunctionStr = job.get("mastiff.map.aggfunctions");
		st = new StringTokenizer(aggFunctionStr, " ");
		desc.aggFuncs = new Aggregations.AggFunction[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); ++i) {
			desc.aggFuncs[i] = Aggregations.createGroupByFunction(Aggregations.AggFuncType
					.valueOf(st.nextToken()));
		}

		// This configuration key is "aggregator.type", while parseQueryFile reads the query file
		// property "mastiff.groupby.aggregation.type" and stores it here through
		// setGroupByMapSideDesc. HASH is used when the key is unset.
		String aggregatorType = job.get("mastiff.groupby.aggregator.type");
		if (aggregatorType == null) {
			desc.aggType = Aggregations.AggregatorType.HASH;
		} else {
			desc.aggType = Aggregations.AggregatorType.valueOf(aggregatorType);
		}
		return desc;
	}

	/**
	 * Writes only the non-null parts; any part left null keeps whatever value the configuration
	 * already held. A cluster index is written only together with its column list, so readers fall
	 * back to -1 otherwise. Non-null arrays must be non-empty.
	 */
	static public void setGroupByMapSideDesc(Configuration job,
			GroupByMapSideDesc desc) {

		if (desc.grpCols != null) {
			job.setInt("mastiff.groupby.key.cluster", desc.grpCluster);
			StringBuilder sb = new StringBuilder();
			for (int grpCol : desc.grpCols) {
				sb.append(grpCol).append(" ");
			}
			sb.deleteCharAt(sb.length() - 1);
			job.set("mastiff.map.grpkey.projections", sb.toString());
		}
		if (desc.aggCols != null) {
			job.setInt("mastiff.groupby.agg.cluster", desc.aggCluster);
			StringBuilder sb = new StringBuilder();
			for (int aggCol : desc.aggCols) {
				sb.append(aggCol).append(" ");
			}
			sb.deleteCharAt(sb.length() - 1);
			job.set("mastiff.map.aggkey.projections", sb.toString());
		}

		if (desc.aggFuncs != null) {
			StringBuilder sb = new StringBuilder();
			for (Aggregations.AggFunction aggFunc : desc.aggFuncs) {
				sb.append(aggFunc.getType().toString()).append(" ");
			}
			sb.deleteCharAt(sb.length() - 1);
			job.set("mastiff.map.aggfunctions", sb.toString());
		}

		if (desc.aggType != null) {
			job.set("mastiff.groupby.aggregator.type", desc.aggType.toString());
		}
	}

	/**
	 * Reduce-side group-by settings. parseQueryFile fills the type lists with DATE already
	 * replaced by LONG, and grpTypes and grpProjections are null when there is no grouping.
	 */
	static public class GroupByReduceSideDesc {
		public List<ClusterAccessor.DataType> grpTypes;
		public List<ClusterAccessor.DataType> aggTypes;

		public int[] grpProjections;
		public int[] aggProjections;

		public Aggregations.AggFunction[] aggFuncs;
	}

	/**
	 * Group schema and projections become null when their keys are absent or empty. The
	 * aggregation schema, projections and functions are required.
	 */
	public static GroupByReduceSideDesc getGroupByReduceSideDesc(
			Configuration job) {

		GroupByReduceSideDesc desc = new GroupByReduceSideDesc();

		String grpKeySchema = job.get("mastiff.reduce.groupkey.schema");
		if ((grpKeySchema == null) || (grpKeySchema.length() == 0))
			desc.grpTypes = null;
		else {
			StringTokenizer st = new StringTokenizer(grpKeySchema, " ");
			desc.grpTypes = new ArrayList<ClusterAccessor.DataType>();
			while (st.hasMoreTokens()) {
				desc.grpTypes.add(ClusterAccessor.DataType.valueOf(st.nextToken()));
			}
		}

		String grpKeyProjection = job.get("mastiff.reduce.grpkey.projections");
		if ((grpKeyProjection == null) || (grpKeyProjection.length() == 0))
			desc.grpProjections = null;
		else {
			StringTokenizer st = new StringTokenizer(grpKeyProjection, " ");
			desc.grpProjections = new int[st.countTokens()];
			for (int i = 0; st.hasMoreTokens(); ++i) {
				desc.grpProjections[i] = Integer.valueOf(st.nextToken());
			}
		}

		String aggKeySchema = job.get("mastiff.reduce.aggkey.schema");
		StringTokenizer st = new StringTokenizer(aggKeySchema, " ");
		desc.aggTypes = new ArrayList<ClusterAccessor.DataType>();
		while (st.hasMoreTokens()) {
			desc.aggTypes.add(ClusterAccessor.DataType.valueOf(st.nextToken()));
		}

		String aggKeyProjection = job.get("mastiff.reduce.aggkey.projections");
		st = new StringTokenizer(aggKeyProjection, " ");
		desc.aggProjections = new int[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); ++i) {
			desc.aggProjections[i] = Integer.valueOf(st.nextToken());
		}

		String aggFunctionStr = job.get("mastiff.reduce.aggfunctions");
		st = new StringTokenizer(aggFunctionStr, " ");
		desc.aggFuncs = new Aggregations.AggFunction[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); ++i) {
			desc.aggFuncs[i] = Aggregations.createGroupByFunction(Aggregations.AggFuncType.valueOf(st
				.nextToken()));
		}
		return desc;
	}

	/**
	 * Mirror of getGroupByReduceSideDesc, writing each non-null part as a space-separated list.
	 * Null parts leave earlier values in the configuration untouched, and non-null lists must be
	 * non-empty for deleteCharAt to work.
	 */
	public static void setGroupByReduceSideDesc(Configuration job,
			GroupByReduceSideDesc desc) {
		if (desc.grpTypes != null) {
			StringBuilder sb = new StringBuilder();
			for (ClusterAccessor.DataType dt : desc.grpTypes) {
				sb.append(dt.toString()).append(" ");
			}
			sb.deleteCharAt(sb.length() - 1);
			job.set("mastiff.reduce.groupkey.schema", sb.toString());
		}

		if (desc.aggTypes != null) {
			StringBuilder sb = new StringBuilder();
			for (ClusterAccessor.DataType dt : desc.aggTypes) {
				sb.append(dt.toString()).append(" ");
			}
			sb.deleteCharAt(sb.length() - 1);
			job.set("mastiff.reduce.aggkey.schema", sb.toString());
		}

		if (desc.grpProjections != null) {
			StringBuilder sb = new StringBuilder();
			for (int grpCol : desc.grpProjections) {
				sb.append(grpCol).append(" ");
			}
			sb.deleteCharAt(sb.length() - 1);
			job.set("mastiff.reduce.grpkey.projections", sb.toString());
		}

		if (desc.aggProjections != null) {
			StringBuilder sb = new StringBuilder();
			for (int aggCol : desc.aggProjections) {
				sb.append(aggCol).append(" ");
			}
			sb.deleteCharAt(sb.length() - 1);
			job.set("mastiff.reduce.aggkey.projections", sb.toString());
		}

		if (desc.aggFuncs != null) {
			StringBuilder sb = new StringBuilder();
			for (Aggregations.AggFunction aggFunc : desc.aggFuncs) {
				sb.append(aggFunc.getType().toString()).append(" ");
			}
			sb.deleteCharAt(sb.length() - 1);
			job.set("mastiff.reduce.aggfunctions", sb.toString());
		}
	}

	/**
	 * Stores the reduce side {@code Group By} description in the job: the
	 * schemas of the grouping key and the aggregated values, their projections
	 * in the shuffle data and the aggregation functions, each as a space
	 * separated list. Null arguments are skipped.
	 * 
	 * @param job
	 * @param grpTypes
	 * @param grpProjections
	 * @param aggTypes
	 * @param aggProjections
	 * @param aggFuncs
	 */
	public static void initMastiffReduceJobs(JobConf job,
			List<ClusterAccessor.DataType> grpTypes, int[] grpProjections,
			List<ClusterAccessor.DataType> aggTypes, int[] aggProjections,
			Aggregations.AggFunction[] aggFuncs) {

		/** set grpkey schema */
		if (grpTypes != null) {
			// Writes the same keys as setGroupByReduceSideDesc, so MastiffReducer and
			// GroupByMergeReducer can read a job set up by either method. Every non-null list must
			// hold at least one entry.
			StringBuilder sb = new StringBuilder();
			for (ClusterAccessor.DataType dt : grpTypes) {
				sb.append(dt.toString()).append(' ');
			}
			sb.deleteCharAt(sb.length() - 1);
			job.set("mastiff.reduce.groupkey.schema", sb.toString());
		}

		/** set aggkey schema */
		if (aggTypes != null) {
			StringBuilder sb = new StringBuilder();
			for (ClusterAccessor.DataType dt : aggTypes) {
				sb.append(dt.toString()).append(' ');
			}
			sb.deleteCharAt(sb.length() - 1);
			job.set("mastiff.reduce.aggkey.schema", sb.toString());
		}

		if (grpProjections != null) {
			StringBuilder sb = new StringBuilder();
			for (int grpCol : grpProjections) {
				sb.append(grpCol).append(' ');
			}
			sb.deleteCharAt(sb.length() - 1);
			job.set("mastiff.reduce.grpkey.projections", sb.toString());
		}

		if (aggProjections != null) {
			StringBuilder sb = new StringBuilder();
			for (int aggCol : aggProjections) {
				sb.append(aggCol).append(' ');
			}
			sb.deleteCharAt(sb.length() - 1);
			job.set("mastiff.reduce.aggkey.projections", sb.toString());
		}

		if (aggFuncs != null) {
			StringBuilder sb = new StringBuilder();
			for (Aggregations.AggFunction aggFunc : aggFuncs) {
				sb.append(aggFunc.getType().toString()).append(' ');
			}
			sb.deleteCharAt(sb.length() - 1);
			job.set("mastiff.reduce.aggfunctions", sb.toString());
		}
	}

	/**
	 * Writes the untagged "mastiff.table.cluster.types" key, with clusters joined by "|" and types
	 * by spaces, e.g. [[LONG, DATE], [LONG]] becomes "LONG DATE|LONG". Every cluster needs at
	 * least one type: an empty later cluster silently vanishes, and an empty first cluster makes
	 * replace throw.
	 */
	public static void setTableClusterTypes(Configuration conf,
			List<List<ClusterAccessor.DataType>> clusterTypes) {
		StringBuilder sb = new StringBuilder();
		for (List<ClusterAccessor.DataType> dts : clusterTypes) {
			for (ClusterAccessor.DataType dt : dts) {
				sb.append(dt.toString()).append(' ');
			}
			sb.replace(sb.length() - 1, sb.length(), "|");
		}
		sb.deleteCharAt(sb.length() - 1);
		conf.set("mastiff.table.cluster.types", sb.toString());
	}

	/**
	 * Inverse of setTableClusterTypes for the untagged key; returns null when the key is absent.
	 * Inner tokens are split on any whitespace.
	 */
	public static List<List<ClusterAccessor.DataType>> getTableClusterTypes(
			Configuration conf) {
		String str_clusters = conf.get("mastiff.table.cluster.types");
		if (str_clusters == null)
			return null;
		StringTokenizer st = new StringTokenizer(str_clusters, "|");

		List<List<ClusterAccessor.DataType>> clusterTypes =
			new ArrayList<List<ClusterAccessor.DataType>>();
		while (st.hasMoreTokens()) {
			StringTokenizer st1 = new StringTokenizer(st.nextToken());
			List<ClusterAccessor.DataType> types =
				new ArrayList<ClusterAccessor.DataType>();
			while (st1.hasMoreTokens()) {
				types.add(ClusterAccessor.DataType.valueOf(st1.nextToken()));
			}
			clusterTypes.add(types);
		}

		return clusterTypes;
	}

	/**
	 * Physical layout of one table. The parsers here fill tableSchema with a single row.
	 * clusterTypes lists the column types of each cluster, clusterAlgos and clusterCodingTypes are
	 * indexed in the same order as clusterTypes, and columnsMapping holds the "|"-separated groups
	 * of the mapping property.
	 */
	static public class TableDesc {
		public byte tag = DEFAULT_TABLE_TAG;

		public ClusterAccessor.DataType[][] tableSchema = null;

		public List<List<ClusterAccessor.DataType>> clusterTypes =
			null;

		public Compression.Algorithm[] clusterAlgos = null;

		public Encoder.CodingType[] clusterCodingTypes = null;

		public int[][] columnsMapping = null;
	}

	/**
	 * Reads the keys suffixed with the tag and returns null when the tag has no cluster types.
	 * Schema, column map and algorithms are optional; coding types are required, since a null
	 * string makes the tokenizer throw.
	 */
	public static TableDesc getTableDesc(Configuration job, byte tag) {
		TableDesc desc = new TableDesc();
		desc.tag = tag;
		
		/**
		 * get cluster types
		 */
		String str_clusters = job.get("mastiff.table.cluster.types." + tag);
		if (str_clusters == null)
			return null;
		StringTokenizer st = new StringTokenizer(str_clusters, "|");

		desc.clusterTypes =
			new ArrayList<List<ClusterAccessor.DataType>>();
		while (st.hasMoreTokens()) {
			StringTokenizer st1 = new StringTokenizer(st.nextToken(), " ");
			List<ClusterAccessor.DataType> types =
				new ArrayList<ClusterAccessor.DataType>();
			while (st1.hasMoreTokens()) {
				types.add(ClusterAccessor.DataType.valueOf(st1.nextToken()));
			}
			desc.clusterTypes.add(types);
		}

		LOG.debug("Table " + tag
				+ " has " + desc.clusterTypes.size() + " clusters.");

		/**
		 * get table schema
		 */
		String str_schema = job.get("mastiff.table.schema." + tag);
		if (str_schema != null) {
			StringTokenizer schema_st = new StringTokenizer(str_schema, " ");
			if (schema_st.countTokens() > 0) {
				// The schema is read as a single row of space-separated type names into
				// tableSchema[0].
				desc.tableSchema =
					new ClusterAccessor.DataType[1][];
				desc.tableSchema[0] = new ClusterAccessor.DataType[schema_st.countTokens()];
				int i = 0;
				while (schema_st.hasMoreTokens()) {
					desc.tableSchema[0][i] = ClusterAccessor.DataType.valueOf(schema_st
							.nextToken());
					i++;
				}
			}
		}

		/**
		 * get column map
		 */
		String str_columnmap = job.get("mastiff.table.columns.map." + tag);
		if (str_columnmap != null) {
			st = new StringTokenizer(str_columnmap, "|");
			desc.columnsMapping = new int[st.countTokens()][];
			int i = 0;
			while (st.hasMoreTokens()) {
				StringTokenizer st1 = new StringTokenizer(st.nextToken(), " ");
				desc.columnsMapping[i] = new int[st1.countTokens()];
				int j = 0;
				while (st1.hasMoreTokens()) {
					desc.columnsMapping[i][j] = Integer.valueOf(st1.nextToken());
					j++;
				}
				i++;
			}

		}

		/**
		 * get compress algorithms
		 */
		desc.clusterAlgos = new Compression.Algorithm[desc.clusterTypes.size()];
		desc.clusterCodingTypes = new Encoder.CodingType[desc.clusterTypes.size()];
		String str_algorithms = job.get("mastiff.table.cluster.algorithms." + tag);
		if(str_algorithms != null) {
			st = new StringTokenizer(str_algorithms, "|");
			int i = 0;
			while (st.hasMoreTokens()) {
				// Fewer algorithm tokens than clusters leave the trailing entries null.
				desc.clusterAlgos[i] = Compression.Algorithm.valueOf(st.nextToken());
				i++;
			}
		}

		/**
		 * get coding types
		 */
		String str_codingtypes = job.get("mastiff.table.cluster.codingtypes." + tag);
		st = new StringTokenizer(str_codingtypes, "|");
		int i = 0;
		while (st.hasMoreTokens()) {
			desc.clusterCodingTypes[i] = Encoder.CodingType.valueOf(st.nextToken());
			i++;
		}

		return desc;
	}

	/**
	 * Writes a TableDesc under keys suffixed with desc.tag. The schema and column map are
	 * optional; clusterTypes, clusterAlgos and clusterCodingTypes must be non-null and non-empty,
	 * and every coding type entry must be non-null.
	 */
	public static void setTableDesc(Configuration conf, TableDesc desc) {
		byte tag = desc.tag;
		if (desc.tableSchema != null) {
			StringBuilder sb = new StringBuilder();
			for (ClusterAccessor.DataType[] columns : desc.tableSchema) {
				for (ClusterAccessor.DataType column : columns) {
					sb.append(column.toString()).append(" ");
				}
				// Each schema row ends in "|" instead of a trailing space; the final "|" is
				// removed after the loop.
				sb.replace(sb.length() - 1, sb.length(), "|");
			}
			sb.deleteCharAt(sb.length() - 1);
			LOG.debug("mastiff.table.schema : " + sb);
			conf.set("mastiff.table.schema." + tag, sb.toString());
		}

		if (desc.columnsMapping != null) {
			StringBuilder sb = new StringBuilder();
			for (int[] columnmap : desc.columnsMapping) {
				for (int col : columnmap) {
					sb.append(col).append(" ");
				}
				sb.replace(sb.length() - 1, sb.length(), "|");
			}
			sb.deleteCharAt(sb.length() - 1);
			LOG.debug("mastiff.table.columns.map : " + sb);
			conf.set("mastiff.table.columns.map." + tag, sb.toString());
		}

		StringBuilder sb = new StringBuilder();
		for (List<ClusterAccessor.DataType> dts : desc.clusterTypes) {
			for (ClusterAccessor.DataType dt : dts) {
				sb.append(dt.toString()).append(" ");
			}
			sb.replace(sb.length() - 1, sb.length(), "|");
		}
		sb.deleteCharAt(sb.length() - 1);
		LOG.debug("mastiff.table.cluster.types : " + sb);
		conf.set("mastiff.table.cluster.types." + tag, sb.toString());

		sb = new StringBuilder();
		for (Compression.Algorithm algo : desc.clusterAlgos) {
			// A null algorithm is written as NONE, so reading it back through getTableDesc gives
			// NONE rather than null.
			if (algo == null) {
				sb.append(Compression.Algorithm.NONE).append("|");
			} else {
				sb.append(algo.toString()).append("|");
			}
		}
		sb.deleteCharAt(sb.length() - 1);
		LOG.debug("mastiff.table.cluster.algorithms : " + sb);
		conf.set("mastiff.table.cluster.algorithms." + tag, sb.toString());

		sb = new StringBuilder();
		for (Encoder.CodingType ct : desc.clusterCodingTypes) {
			sb.append(ct.toString()).append("|");
		}
		sb.deleteCharAt(sb.length() - 1);
		LOG.debug("mastiff.table.cluster.codingtypes : " + sb);
		conf.set("mastiff.table.cluster.codingtypes." + tag, sb.toString());
	}

	/**
	 * Predicates grouped by cluster: entry i tests cluster predicateClusters[i];
	 * predicateCols[i][j], predicateTypes[i][j] and predicateConstants[i][j] together describe one
	 * column comparison. All four arrays must have the same group count and matching inner
	 * lengths.
	 */
	static public class PredicateDesc {
		public int[] predicateClusters = null;
		public int[][] predicateCols = null;
		public Predicate.Type[][] predicateTypes = null;
		public Object[][] predicateConstants = null;
	}

	/**
	 * Returns null when the tag has no predicate clusters; once clusters exist, the columns, types
	 * and constants keys are required.
	 */
	public static PredicateDesc getPredicateDesc(Configuration job,
			TableDesc desc) {
		byte tag = desc.tag;
		/**
		 * get predicate clusters
		 */
		String str_predicateclusters = job
				.get("mastiff.predicate.clusters." + tag);
		if (str_predicateclusters == null) {
			LOG.info("Table " + tag + " has no predicate.");
			return null;
		}
		PredicateDesc predicateDesc = new PredicateDesc();

		StringTokenizer st = new StringTokenizer(str_predicateclusters, "|");
		predicateDesc.predicateClusters = new int[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			predicateDesc.predicateClusters[i] = Integer.valueOf(st
					.nextToken());
			i++;
		}

		/**
		 * get predicate columns
		 */
		String str_predicatecolumns = job
				.get("mastiff.predicate.cols." + tag);
		st = new StringTokenizer(str_predicatecolumns, "|");
		predicateDesc.predicateCols = new int[st.countTokens()][];
		i = 0;
		while (st.hasMoreTokens()) {
			StringTokenizer st1 = new StringTokenizer(st.nextToken(), " ");
			int[] columns = new int[st1.countTokens()];
			int j = 0;
			LOG.debug("Predicate cluster " + predicateDesc.predicateClusters[i] + " has " +
					columns.length + " predicate cols.");
			while (st1.hasMoreTokens()) {
				columns[j] = Integer.valueOf(st1.nextToken());
				j++;
			}
			predicateDesc.predicateCols[i] = columns;
			i++;
		}

		/**
		 * get predicate types
		 */
		String str_predicatetypes = job.get("mastiff.predicate.types."
				+ tag);
		st = new StringTokenizer(str_predicatetypes, "|");
		predicateDesc.predicateTypes = new Predicate.Type[st.countTokens()][];
		i = 0;
		while (st.hasMoreTokens()) {
			StringTokenizer st1 = new StringTokenizer(st.nextToken(), " ");
			Predicate.Type[] types = new Predicate.Type[st1.countTokens()];
			int j = 0;
			while (st1.hasMoreTokens()) {
				types[j] = Predicate.Type.valueOf(st1.nextToken());
				j++;
			}
			predicateDesc.predicateTypes[i] = types;
			i++;
		}

		/**
		 * get predicate consts
		 */
		String str_predicateobjs = job.get("mastiff.predicate.constants."
				+ tag);
		st = new StringTokenizer(str_predicateobjs, "|");
		predicateDesc.predicateConstants = new Object[st.countTokens()][];
		i = 0;
		while (st.hasMoreTokens()) {
			StringTokenizer st1 = new StringTokenizer(st.nextToken(), " ");
			Object[] constants = new Object[st1.countTokens()];
			int j = 0;
			while (st1.hasMoreTokens()) {
				// Each constant is typed by the column it tests: with clusters "2" and columns "0
				// 3", the first constant is converted using the type of column 0 of cluster 2 and
				// the second using column 3. desc.clusterTypes must therefore be loaded and
				// consistent with these indexes.
				constants[j] = ClusterAccessor
					.getWritable(desc.clusterTypes.get(predicateDesc.predicateClusters[i]).get(
						predicateDesc.predicateCols[i][j]),
						st1.nextToken());
				j++;
			}
			predicateDesc.predicateConstants[i] = constants;
			i++;
		}

		return predicateDesc;
	}

	/**
	 * Inverse of getPredicateDesc for the tag in desc. Cluster indexes are joined directly by "|",
	 * while the other lists use spaces inside a group and "|" between groups.
	 */
	public static void setPredicateDesc(Configuration conf, TableDesc desc,
			PredicateDesc predicateDesc) {
		byte tag = desc.tag;

		StringBuilder sb = new StringBuilder();
		for (int cluster : predicateDesc.predicateClusters) {
			sb.append(cluster).append("|");
		}
		sb.deleteCharAt(sb.length() - 1);
		LOG.debug("mastiff.predicate.clusters : " + sb);
		conf.set("mastiff.predicate.clusters." + tag, sb.toString());

		sb = new StringBuilder();
		for (int[] cols : predicateDesc.predicateCols) {
			for (int col : cols) {
				sb.append(col).append(" ");
			}
			sb.replace(sb.length() - 1, sb.length(), "|");
		}
		sb.deleteCharAt(sb.length() - 1);
		LOG.debug("mastiff.predicate.cols : " + sb);
		conf.set("mastiff.predicate.cols." + tag, sb.toString());

		sb = new StringBuilder();
		for (Predicate.Type[] types : predicateDesc.predicateTypes) {
			for (Predicate.Type type : types) {
				sb.append(type.toString()).append(" ");
			}
			sb.replace(sb.length() - 1, sb.length(), "|");
		}
		sb.deleteCharAt(sb.length() - 1);
		LOG.debug("mastiff.predicate.types : " + sb);
		conf.set("mastiff.predicate.types." + tag, sb.toString());

		sb = new StringBuilder();
		for (Object[] objs : predicateDesc.predicateConstants) {
			for (Object obj : objs) {
				// Constants are written with toString, so a LongWritable holding a parsed date is
				// stored as its number of seconds. getPredicateDesc then converts it using the
				// column type stored in the table description at read time.
				sb.append(obj).append(" ");
			}
			sb.replace(sb.length() - 1, sb.length(), "|");
		}
		sb.deleteCharAt(sb.length() - 1);
		LOG.debug("mastiff.predicate.constants : " + sb);
		conf.set("mastiff.predicate.constants." + tag, sb.toString());
	}

	/**
	 * Writes the tagged cluster types and predicate keys using caller-chosen separators, and
	 * records both separators under their own tagged keys. getTableDesc and getPredicateDesc split
	 * on "|" and space, so values written here can be read through them only when clusterSep is
	 * '|' and colSep is ' '.
	 */
	public static void initPredicateConfiguration(Configuration conf, byte tag,
			List<List<ClusterAccessor.DataType>> clusterTypes, int[] predicateClusters,
			int[][] predicateCols, Predicate.Type[][] predicateTypes,
			Object[][] constants, char clusterSep, char colSep) {
		conf.set("mastiff.predicate.constants.column.separator." + tag, String.valueOf(colSep));
		String clusterSepStr = String.valueOf(clusterSep);
		conf.set("mastiff.predicate.constants.cluster.separator." + tag, clusterSepStr);

		StringBuilder sb = new StringBuilder();
		for (List<ClusterAccessor.DataType> dts : clusterTypes) {
			for (ClusterAccessor.DataType dt : dts) {
				sb.append(dt.toString()).append(colSep);
			}
			// Swaps the trailing column separator of each group for the cluster separator; the
			// final cluster separator is removed after the loop.
			sb.replace(sb.length() - 1, sb.length(), clusterSepStr);
		}
		sb.deleteCharAt(sb.length() - 1);
		conf.set("mastiff.table.cluster.types." + tag, sb.toString());

		sb = new StringBuilder();
		for (int cluster : predicateClusters) {
			sb.append(cluster).append(clusterSep);
		}
		sb.deleteCharAt(sb.length() - 1);
		conf.set("mastiff.predicate.clusters." + tag, sb.toString());

		sb = new StringBuilder();
		for (int[] cols : predicateCols) {
			for (int col : cols) {
				sb.append(col).append(colSep);
			}
			sb.replace(sb.length() - 1, sb.length(), clusterSepStr);
		}
		sb.deleteCharAt(sb.length() - 1);
		conf.set("mastiff.predicate.cols." + tag, sb.toString());

		sb = new StringBuilder();
		for (Predicate.Type[] types : predicateTypes) {
			for (Predicate.Type type : types) {
				sb.append(type.toString()).append(colSep);
			}
			sb.replace(sb.length() - 1, sb.length(), clusterSepStr);
		}
		sb.deleteCharAt(sb.length() - 1);
		conf.set("mastiff.predicate.types." + tag, sb.toString());

		sb = new StringBuilder();
		for (Object[] objs : constants) {
			for (Object obj : objs) {
				sb.append(obj).append(colSep);
			}
			sb.replace(sb.length() - 1, sb.length(), clusterSepStr);
		}
		sb.deleteCharAt(sb.length() - 1);
		conf.set("mastiff.predicate.constants." + tag, sb.toString());
	}

	/**
	 * Sets up a plain scan-and-group job. SegmentInputFormat records pass through DummyMapper
	 * unchanged, which requires them to match the declared MastiffKey/BytesWritable map output.
	 * MastiffReducer then writes Text pairs through TextOutputFormat.
	 */
	public static void initMastiffJobs(JobConf conf) {
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);
		conf.setMapOutputKeyClass(MastiffKey.class);
		conf.setMapOutputValueClass(BytesWritable.class);
		conf.setMapperClass(DummyMapper.class);
		conf.setReducerClass(MastiffReducer.class);
		conf.setInputFormat(SegmentInputFormat.class);
		conf.setOutputFormat(TextOutputFormat.class);
	}

	/**
	 * Clusters to materialize for one table, with per-cluster column projections in colProjs and
	 * the result column mapping in colMapping; entry i of each inner array list lines up with
	 * clusters[i].
	 */
	public static class MaterializationDesc {
		public int[] clusters;
		public int[][] colProjs;
		public int[][] colMapping;
	}

	/**
	 * Returns null when the key is absent. The delimiter string is treated as a set of separator
	 * characters, so "3|5|7" with "|" gives {3, 5, 7}.
	 */
	public static int[] getOneDimensionArray(Configuration conf, String arg,
			String delimiter) {
		String str_args = conf.get(arg);
		if (str_args == null)
			return null;
		StringTokenizer st = new StringTokenizer(str_args, delimiter);
		int[] results = new int[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			results[i] = Integer.valueOf(st.nextToken());
			i++;
		}
		return results;
	}

	/**
	 * Only the last character is removed after the loop, so the delimiter must be a single
	 * character. values must be non-empty.
	 */
	public static void setOneDimensionArray(Configuration conf, String arg,
			int[] values, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (int value : values) {
			sb.append(value).append(delimiter);
		}
		sb.deleteCharAt(sb.length() - 1);
		LOG.debug(arg + " : " + sb);
		conf.set(arg, sb.toString());
	}

	/**
	 * Splits rows on delimiter1 and values on delimiter2, e.g. "0 1|2" with "|" and " " gives {{0,
	 * 1}, {2}}. Returns null when the key is absent.
	 */
	public static int[][] getTwoDimensionsArray(Configuration conf, String arg,
			String delimiter1, String delimiter2) {
		String str_args = conf.get(arg);

		if (str_args == null)
			return null;
		StringTokenizer st = new StringTokenizer(str_args, delimiter1);
		int[][] results = new int[st.countTokens()][];
		int i = 0;
		while (st.hasMoreTokens()) {
			StringTokenizer st1 = new StringTokenizer(st.nextToken(),
					delimiter2);
			results[i] = new int[st1.countTokens()];
			int j = 0;
			while (st1.hasMoreTokens()) {
				results[i][j] = Integer.valueOf(st1.nextToken());
				j++;
			}
			i++;
		}

		return results;
	}

	/**
	 * Trace for {{0, 1}, {2}} with "|" and " ": "0 1 " becomes "0 1|", then "0 1|2 " becomes "0
	 * 1|2|", and the final "|" is removed. Every row must be non-empty: an empty later row
	 * disappears, and an empty first row makes replace throw.
	 */
	public static void setTwoDimensionsArray(Configuration conf, String arg,
			int[][] values, String delimiter1, String delimiter2) {
		StringBuilder sb = new StringBuilder();
		for (int[] v1 : values) {
			for (int v2 : v1) {
				sb.append(v2).append(delimiter2);
			}
			sb.replace(sb.length() - 1, sb.length(), delimiter1);
		}
		sb.deleteCharAt(sb.length() - 1);
		LOG.debug(arg + " : " + sb);
		conf.set(arg, sb.toString());
	}

	/**
	 * Three levels, e.g. "0 1,2|3" with "|", ",", " " yields {{{0, 1}, {2}}, {{3}}}. Returns null
	 * when the key is absent.
	 */
	public static int[][][] getThreeDimensionsArray(Configuration conf,
			String arg, String delimiter1, String delimiter2, String delimiter3) {
		String str_args = conf.get(arg);

		if (str_args == null)
			return null;
		StringTokenizer st = new StringTokenizer(str_args, delimiter1);
		int[][][] results = new int[st.countTokens()][][];
		int i = 0;
		while (st.hasMoreTokens()) {
			StringTokenizer st1 = new StringTokenizer(st.nextToken(),
					delimiter2);
			results[i] = new int[st1.countTokens()][];
			int j = 0;
			while (st1.hasMoreTokens()) {
				StringTokenizer st2 = new StringTokenizer(st1.nextToken(),
						delimiter3);
				results[i][j] = new int[st2.countTokens()];
				int k = 0;
				while (st2.hasMoreTokens()) {
					results[i][j][k] = Integer.valueOf(st2.nextToken());
					k++;
				}
				j++;
			}
			i++;
		}
		return results;
	}

	/**
	 * Same scheme as setTwoDimensionsArray with one more level: the trailing delimiter3 of each
	 * innermost list becomes delimiter2, and the trailing delimiter2 of each middle list becomes
	 * delimiter1. All single-character delimiters and no empty lists at any level.
	 */
	public static void setThreeDimensionsArray(Configuration conf, String arg,
			int[][][] values, String delimiter1, String delimiter2,
			String delimiter3) {
		StringBuilder sb = new StringBuilder();
		for (int[][] v1 : values) {
			for (int[] v2 : v1) {
				for (int v3 : v2) {
					sb.append(v3).append(delimiter3);
				}
				sb.replace(sb.length() - 1, sb.length(), delimiter2);
			}
			sb.replace(sb.length() - 1, sb.length(), delimiter1);
		}
		sb.deleteCharAt(sb.length() - 1);
		LOG.debug(arg + " : " + sb);
		conf.set(arg, sb.toString());
	}

	/**
	 * Returns null when the tag has no materialized clusters. colProjs and colMapping are null
	 * when their keys are absent.
	 */
	public static MaterializationDesc getMaterializationDesc(
			Configuration job, TableDesc desc) {
		byte tag = desc.tag;
		/**
		 * get materialized clusters
		 */
		int[] materializedClusters = getOneDimensionArray(job,
				"mastiff.materialized.clusters." + tag, "|");

		if (materializedClusters == null)
			return null;

		MaterializationDesc mdesc = new MaterializationDesc();
		mdesc.clusters = materializedClusters;

		/**
		 * get materialized column projections
		 */
		mdesc.colProjs = getTwoDimensionsArray(job, "mastiff.materialized.columns."
				+ tag, "|", " ");

		mdesc.colMapping = getTwoDimensionsArray(job,
				"mastiff.materialized.result.mapping." + tag, "|", " ");

		return mdesc;
	}

	/**
	 * All three arrays of mDesc must be non-null and non-empty.
	 */
	public static void setMaterializationDesc(Configuration conf,
			TableDesc desc, MaterializationDesc mDesc) {
		byte tag = desc.tag;
		setOneDimensionArray(conf, "mastiff.materialized.clusters." + tag,
				mDesc.clusters, "|");

		setTwoDimensionsArray(conf, "mastiff.materialized.columns." + tag,
				mDesc.colProjs, "|", " ");

		setTwoDimensionsArray(conf, "mastiff.materialized.result.mapping." + tag,
				mDesc.colMapping, "|", " ");
	}

	/**
	 * The key is spelled "readpagemata" here, and parseTableConfigureFile reads the same spelling
	 * from the properties file, so both spellings must stay identical.
	 */
	public static void setReadMastiffPageMeta(Configuration conf, boolean withPageMeta)
	{
		conf.setBoolean("mastiff.readpagemata", withPageMeta);
	}
	
	public static boolean getReadMastiffPageMeta(JobConf conf)
	{
		// Defaults to true when unset.
		return conf.getBoolean("mastiff.readpagemata", true);
	}

	public static int getPredicateValue(JobConf conf) {
		// Returns the stored value, or the fixed default when the key is unset.
		return conf.getInt("mastiff.passed.predicate.value", 19980801);
	}

	public static void setPredicateValue(JobConf conf, int predicateValue) {
		conf.setInt("mastiff.passed.predicate.value", predicateValue);
	}
	
	public static void setSegmentIOBuffer(JobConf conf, int buffersize){
		conf.setInt("mastiff.segmentreader.buffer.size", buffersize);
	}
	
	public static int getSegmentIOBuffer(JobConf conf){
		// Falls back to DEFAULT_SEGMENT_BUFSIZE when no size was set.
		return conf.getInt("mastiff.segmentreader.buffer.size", DEFAULT_SEGMENT_BUFSIZE);
	}

	public static void setTablePageSize(Configuration conf, int pagesize) {
		conf.setInt("mastiff.table.page.size", pagesize);
	}

	public static int getTablePageSize(Configuration conf) {
		// Falls back to DEFAULT_PAGESIZE when no size was set.
		return conf.getInt("mastiff.table.page.size", DEFAULT_PAGESIZE);
	}

	public static void setGroupByKeyEvaluator(JobConf conf,
			Class<? extends ExpressionEvaluator> evaluatorClz) {
		// Hadoop's setClass rejects a class that is not assignable to ExpressionEvaluator.
		conf.setClass("mastiff.groupkey.evaluator.class", evaluatorClz, ExpressionEvaluator.class);
	}

	public static Class<? extends ExpressionEvaluator> getGroupByKeyEvaluator(
			JobConf conf) {
		// Returns null when no evaluator is configured, which GroupByMergeReducer accepts.
		return conf.getClass("mastiff.groupkey.evaluator.class", null, ExpressionEvaluator.class);
	}

	public static String getTableDelimiter(Configuration conf) {
		// Defaults to a single space.
		return conf
				.get("mastiff.table.delimiter", " ");
	}

	public static void setTableDelimiter(Configuration conf, String delimiter) {
		conf.set("mastiff.table.delimiter", delimiter);
	}

	public static String getDateTypeFormat(Configuration conf) {
		// The value is a SimpleDateFormat pattern, used to parse DATE predicate constants and
		// handed to the merge reducer.
		return conf.get("mastiff.type.date.format",
				"yyyy-MM-dd");
	}

	public static void setDateTypeFormat(Configuration conf, String format) {
		conf.set("mastiff.type.date.format", format);
	}

	public static int parseTableConfigureFile(String configFile,
			Configuration conf) throws IOException {
		return parseTableConfigureFile(configFile, null, conf);
	}

	/**
	 * Loads a table properties file and fills a TableDesc. Schema, clusters, column map,
	 * algorithms and coding types are all required and produce IOException when missing. The
	 * result is written with setTableDesc under DEFAULT_TABLE_TAG, then page size and optional
	 * settings follow, and finally the query file is parsed if one is given.
	 */
	public static int parseTableConfigureFile(String configFile,
			String queryFile, Configuration conf) throws IOException {
		java.util.Properties props = new java.util.Properties();
		InputStream in = new BufferedInputStream(new FileInputStream(
				configFile));
		props.load(in);
		in.close();

		TableDesc desc = new TableDesc();

		/**
		 * get table schema
		 */
		String str_tableschema = props
				.getProperty("mastiff.table.schema");
		if (str_tableschema == null) {
			throw new IOException(
					"No table schema defined in table configure file.");
		}
		StringTokenizer st = new StringTokenizer(str_tableschema, " ");
		// A schema property with no tokens leaves tableSchema null.
		if (st.countTokens() > 0) {
			desc.tableSchema = new ClusterAccessor.DataType[1][];
			desc.tableSchema[0] = new ClusterAccessor.DataType[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens()) {
				desc.tableSchema[0][i] = ClusterAccessor.DataType.valueOf(st.nextToken());
				i++;
			}
		}

		/**
		 * get table clusters
		 */
		String str_clusters = props
				.getProperty("mastiff.table.clusters");
		if (str_clusters == null) {
			throw new IOException(
					"No table clusters defined in table configure file.");
		}
		st = new StringTokenizer(str_clusters, "|");
		desc.clusterTypes = new ArrayList<List<ClusterAccessor.DataType>>();
		while (st.hasMoreTokens()) {
			StringTokenizer st1 = new StringTokenizer(st.nextToken(), " ");
			List<ClusterAccessor.DataType> types =
				new ArrayList<ClusterAccessor.DataType>();
			while (st1.hasMoreTokens()) {
				types.add(ClusterAccessor.DataType.valueOf(st1.nextToken()));
			}
			desc.clusterTypes.add(types);
		}

		/**
		 * get mapping between table schema and clusters,e.g., 0 0|1 1
		 */
		String str_columnmap = props
				.getProperty("mastiff.table.columns.map");
		if (str_columnmap == null) {
			throw new IOException(
					"No column mapping defined in table configure file.So mastiff don't know how to map the schema to clusters.");
		}
		st = new StringTokenizer(str_columnmap, "|");
		desc.columnsMapping = new int[st.countTokens()][];
		int i = 0;
		while (st.hasMoreTokens()) {
			StringTokenizer st1 = new StringTokenizer(st.nextToken(), " ");
			desc.columnsMapping[i] = new int[st1.countTokens()];
			int j = 0;
			while (st1.hasMoreTokens()) {
				desc.columnsMapping[i][j] = Integer.valueOf(st1.nextToken());
				j++;
			}
			i++;
		}

		/**
		 * get compression algorithms for clusters
		 */
		String str_algorithms = props
				.getProperty("mastiff.table.algorithms");
		String str_codingtypes = props
			.getProperty("mastiff.table.codingtypes");
		if (str_algorithms == null || str_codingtypes == null) {
			throw new IOException(
					"No algorithms or codingtypes defined in table configure file.");
		}

		// Sized by cluster count, so entry i belongs to cluster i; more tokens than clusters would
		// overflow the arrays.
		desc.clusterAlgos = new Compression.Algorithm[desc.clusterTypes.size()];
		desc.clusterCodingTypes = new Encoder.CodingType[desc.clusterTypes.size()];
		st = new StringTokenizer(str_algorithms, "|");
		i = 0;
		while (st.hasMoreTokens()) {
			desc.clusterAlgos[i] = Compression.Algorithm.valueOf(st.nextToken());
			i++;
		}

		/**
		 * get coding types for clusters
		 */
		st = new StringTokenizer(str_codingtypes, "|");
		i = 0;
		while (st.hasMoreTokens()) {
			desc.clusterCodingTypes[i] = Encoder.CodingType.valueOf(st.nextToken());
			i++;
		}

		// desc.tag still holds DEFAULT_TABLE_TAG, so the table keys are written under that tag.
		// DATE types are still present here; parseQueryFile rewrites them afterwards.
		setTableDesc(conf, desc);

		String str_pagesize = props.getProperty("mastiff.table.page.size");
		if (str_pagesize == null) {
			// A missing page size is written out explicitly as DEFAULT_PAGESIZE.
			setTablePageSize(conf, DEFAULT_PAGESIZE);
		} else {
			setTablePageSize(conf, Integer.valueOf(str_pagesize));
		}

		String str_delimiter = props
				.getProperty("mastiff.table.delimiter");
		if (str_delimiter != null) {
			setTableDelimiter(conf, str_delimiter);
		}

		String str_dateformat = props
				.getProperty("mastiff.type.date.format");
		// Must be stored before parseQueryFile runs, because that method reads the date format
		// from conf to parse DATE predicate constants.
		if (str_dateformat != null) {
			setDateTypeFormat(conf, str_dateformat);
		}
		
		String str_readpagemeta = props.getProperty("mastiff.readpagemata");
		if(str_readpagemeta != null){
			setReadMastiffPageMeta(conf, Boolean.valueOf(str_readpagemeta));
		}

		// The same desc is passed on, so query parsing resolves column types against the clusters
		// just read, and it may change desc in place.
		if (queryFile != null)
			return parseQueryFile(desc, queryFile, conf);

		return 0;
	}

	/**
	 * Reads group-by and predicate properties for a table already described by desc, and writes
	 * the map-side, reduce-side and predicate keys. It then replaces DATE with LONG in desc itself
	 * and writes the table keys again. desc must carry clusterTypes and a non-null tableSchema.
	 */
	public static int parseQueryFile(TableDesc desc, String queryFile,
			Configuration conf) throws IOException {
		Properties props = new Properties();
		InputStream in = new BufferedInputStream(new FileInputStream(queryFile));
		props.load(in);
		in.close();

		GroupByMapSideDesc mapDesc = new GroupByMapSideDesc();
		GroupByReduceSideDesc reduceDesc = new GroupByReduceSideDesc();
		PredicateDesc predicateDesc = new PredicateDesc();

		String grpKeyProjection = props.getProperty("mastiff.groupby.key.columns");
		if ((grpKeyProjection == null) || (grpKeyProjection.length() == 0)) {
			mapDesc.grpCols = null;
			mapDesc.grpCluster = -1;
		} else {
			StringTokenizer st = new StringTokenizer(grpKeyProjection, " ");
			mapDesc.grpCols = new int[st.countTokens()];
			for (int i = 0; st.hasMoreTokens(); ++i) {
				mapDesc.grpCols[i] = Integer.valueOf(st.nextToken());
			}
			// A cluster index is required whenever grouping columns are given, since those columns
			// refer to it.
			String str_grpcluster = props.getProperty("mastiff.groupby.key.cluster");
			if(str_grpcluster == null)
				throw new IOException("GroupBy key columns are specified without telling which clusters" +
						" they are in." + "Please set " + "mastiff.groupby.key.cluster" + ".");
			mapDesc.grpCluster = Integer.valueOf(str_grpcluster);
		}
		String aggKeyProjection = props.getProperty("mastiff.groupby.agg.columns");
		if(aggKeyProjection == null)
			throw new IOException("No aggregation columns specified.");
		StringTokenizer st = new StringTokenizer(aggKeyProjection, " ");
		mapDesc.aggCols = new int[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); ++i) {
			mapDesc.aggCols[i] = Integer.valueOf(st.nextToken());
		}
		
		String str_aggcluster = props.getProperty("mastiff.groupby.agg.cluster");
		// The aggregation cluster is required: Integer.valueOf(null) throws NumberFormatException.
		mapDesc.aggCluster = Integer.valueOf(str_aggcluster);
		

		String aggFunctionStr = props.getProperty("mastiff.groupby.agg.functions");
		if (aggFunctionStr == null) 
			throw new IOException("No aggregation functions specified.");
		st = new StringTokenizer(aggFunctionStr, " ");
		mapDesc.aggFuncs = new Aggregations.AggFunction[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); ++i) {
			mapDesc.aggFuncs[i] = Aggregations.createGroupByFunction(Aggregations.AggFuncType
					.valueOf(st.nextToken()));
		}
		
		// The query file property is "aggregation.type", but setGroupByMapSideDesc stores the
		// value under "mastiff.groupby.aggregator.type"; HASH is used when the property is
		// missing.
		String aggregatorType = props
				.getProperty("mastiff.groupby.aggregation.type");
		if (aggregatorType == null) {
			mapDesc.aggType = Aggregations.AggregatorType.HASH;
		} else {
			mapDesc.aggType = Aggregations.AggregatorType.valueOf(aggregatorType);
		}
		
		// Without grouping columns the aggregator is forced to PIPELINED, overriding any value
		// from the file.
		if(mapDesc.grpCols == null){
			mapDesc.aggType = Aggregations.AggregatorType.PIPELINED;
		}

		// The reduce side shares the same function objects and column arrays as the map side; they
		// are references, not copies.
		reduceDesc.aggFuncs = mapDesc.aggFuncs;
		reduceDesc.aggProjections = mapDesc.aggCols;
		
		// DATE columns are handled as LONG values; the original types are kept for formatting
		List<ClusterAccessor.DataType> originalAggTypes = desc.clusterTypes.get(mapDesc.aggCluster);
		// Covers every column of the aggregation cluster, not only the projected ones. For cluster
		// types [LONG, DATE] the original string is "LONG DATE" and the reduce-side types become
		// [LONG, LONG].
		List<ClusterAccessor.DataType> aggTypes = new ArrayList<ClusterAccessor.DataType>();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < originalAggTypes.size(); i++){
			ClusterAccessor.DataType dt = originalAggTypes.get(i);
			sb.append(dt.toString()).append(" "); 
			if(dt == ClusterAccessor.DataType.DATE){
				aggTypes.add(ClusterAccessor.DataType.LONG);
			}else
				aggTypes.add(dt);
		}
		sb.deleteCharAt(sb.length() - 1);
		conf.set("mastiff.groupby.agg.original.types", sb.toString());
		
		reduceDesc.aggTypes = aggTypes;

		reduceDesc.grpProjections = mapDesc.grpCols;
		
		if(mapDesc.grpCols != null){
			// Same conversion for the grouping cluster; the original-types key is written only
			// when grouping columns exist, so GroupByMergeReducer gets null for it otherwise.
			List<ClusterAccessor.DataType> originalGrpTypes = desc.clusterTypes.get(mapDesc.grpCluster);
			List<ClusterAccessor.DataType> grpTypes = new ArrayList<ClusterAccessor.DataType>();
			sb = new StringBuilder();
			for(int i = 0; i < originalGrpTypes.size(); i++){
				ClusterAccessor.DataType dt = originalGrpTypes.get(i);
				sb.append(dt.toString()).append(" "); 
				if(dt == ClusterAccessor.DataType.DATE){
					grpTypes.add(ClusterAccessor.DataType.LONG);
				}else
					grpTypes.add(dt);
			}
			sb.deleteCharAt(sb.length() - 1);
			conf.set("mastiff.groupby.grp.original.types", sb.toString());
			reduceDesc.grpTypes = grpTypes;
		}

		// Writes the group-by keys before any predicates are parsed; only the predicate block
		// depends on the optional predicate properties.
		setGroupByMapSideDesc(conf, mapDesc);
		setGroupByReduceSideDesc(conf, reduceDesc);

		/**
		 * get predicate clusters
		 */
		String str_predicateclusters = props.getProperty("mastiff.predicate.clusters");

		if (str_predicateclusters != null) {
			st = new StringTokenizer(str_predicateclusters, "|");
			predicateDesc.predicateClusters = new int[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens()) {
				predicateDesc.predicateClusters[i] = Integer.valueOf(st
						.nextToken());
				i++;
			}

			/**
			 * get predicate columns
			 */
			String str_predicatecolumns = props.getProperty("mastiff.predicate.columns");
			st = new StringTokenizer(str_predicatecolumns, "|");
			predicateDesc.predicateCols = new int[st.countTokens()][];
			i = 0;
			while (st.hasMoreTokens()) {
				StringTokenizer st1 = new StringTokenizer(st.nextToken(), " ");
				int[] columns = new int[st1.countTokens()];
				int j = 0;
				LOG.debug("Predicate cluster " + predicateDesc.predicateClusters[i]
						+ " has " + columns.length + " predicate cols.");
				while (st1.hasMoreTokens()) {
					columns[j] = Integer.valueOf(st1.nextToken());
					j++;
				}
				predicateDesc.predicateCols[i] = columns;
				i++;
			}

			/**
			 * get predicate types
			 */
			String str_predicatetypes = props.getProperty("mastiff.predicate.types");
			st = new StringTokenizer(str_predicatetypes, "|");
			predicateDesc.predicateTypes = new Predicate.Type[st.countTokens()][];
			i = 0;
			while (st.hasMoreTokens()) {
				StringTokenizer st1 = new StringTokenizer(st.nextToken(), " ");
				Predicate.Type[] types = new Predicate.Type[st1.countTokens()];
				int j = 0;
				while (st1.hasMoreTokens()) {
					types[j] = Predicate.Type.valueOf(st1.nextToken());
					j++;
				}
				predicateDesc.predicateTypes[i] = types;
				i++;
			}

			// A DATE constant is parsed with the configured pattern in the JVM's default time zone
			// and stored as whole seconds. With the default pattern and a UTC zone, "1970-01-02"
			// parses to 86400000 ms and becomes LongWritable 86400.
			String date_format = MastiffMapReduce.getDateTypeFormat(conf);
			SimpleDateFormat formatter = new SimpleDateFormat(date_format);
			/**
			 * get predicate consts
			 */
			String str_predicateobjs = props.getProperty("mastiff.predicate.constants");
			st = new StringTokenizer(str_predicateobjs, "|");
			predicateDesc.predicateConstants = new Object[st.countTokens()][];
			i = 0;
			while (st.hasMoreTokens()) {
				StringTokenizer st1 = new StringTokenizer(st.nextToken(), " ");
				Object[] constants = new Object[st1.countTokens()];
				int j = 0;
				while (st1.hasMoreTokens()) {
					String token = st1.nextToken();
					// desc still holds DATE at this point, which is what lets the branch below
					// recognise date columns; the DATE to LONG rewrite happens only after the
					// predicates.
					ClusterAccessor.DataType dt = desc.clusterTypes.get(
							predicateDesc.predicateClusters[i]).get(
							predicateDesc.predicateCols[i][j]);
					if(dt == ClusterAccessor.DataType.DATE){
						try {
							constants[j] = new LongWritable(formatter.parse(token).getTime() / 1000);
						} catch (ParseException e) {
							throw new IOException(StringUtils.stringifyException(e));
						}
					}else
					constants[j] = ClusterAccessor.getWritable(dt, token);
					j++;
				}
				predicateDesc.predicateConstants[i] = constants;
				i++;
			}

			// Written under desc.tag, i.e. DEFAULT_TABLE_TAG when desc came from
			// parseTableConfigureFile.
			setPredicateDesc(conf, desc, predicateDesc);
		}

		// DATE is rewritten as LONG in both the schema and the clusters, and desc is changed in
		// place, so a later getPredicateDesc converts the stored seconds as LONG.
		for(int i = 0; i < desc.tableSchema[0].length; i++){
			if(desc.tableSchema[0][i] == ClusterAccessor.DataType.DATE)
				desc.tableSchema[0][i] = ClusterAccessor.DataType.LONG;
		}
		for(int i = 0; i < desc.clusterTypes.size(); i++){
			for(int j = 0; j < desc.clusterTypes.get(i).size(); j++)
			if(desc.clusterTypes.get(i).get(j) == ClusterAccessor.DataType.DATE)
				desc.clusterTypes.get(i).set(j, ClusterAccessor.DataType.LONG);
		}
		// Overwrites the table keys written earlier by parseTableConfigureFile with the converted
		// types.
		setTableDesc(conf, desc);
		return 0;
	}

	/**
	 * Returns null when the key is absent; otherwise splits on spaces, e.g. "LONG DATE" gives
	 * [LONG, DATE].
	 */
	public static ClusterAccessor.DataType[] getDataTypes(
			Configuration conf, String argument) {
		String str_types = conf.get(argument);
		if (str_types == null)
			return null;
		StringTokenizer st = new StringTokenizer(str_types, " ");
		ClusterAccessor.DataType[] types = new ClusterAccessor.DataType[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			types[i] = ClusterAccessor.DataType.valueOf(st.nextToken());
			i++;
		}

		return types;
	}

	/**
	 * types must be non-empty; the stored string is also logged at info level.
	 */
	public static void setDataTypes(Configuration conf, String argument,
			ClusterAccessor.DataType[] types) {
		StringBuilder sb = new StringBuilder();
		for (ClusterAccessor.DataType dt : types) {
			sb.append(dt).append(" ");
		}
		sb.deleteCharAt(sb.length() - 1);
		conf.set(argument, sb.toString());
		LOG.info(argument + " : " + sb.toString());
	}

	/**
	 * Join plan: orders holds table tags, bigTableTag stays -1 unless one is set, tableKVProjs is
	 * indexed as its own field comment shows, and joinedMapping holds rows of column indexes.
	 */
	public static class JoinDesc {

		public byte[] orders;

		public byte bigTableTag = -1;

		/** [table][key or value projection][column index] */
		public int[][][] tableKVProjs;

		/** e.g. <mastiff.joined.mapping> <0 0 1 2 3 4> */
		public int[][] joinedMapping;

		/**
		 * Needs every array to be non-null. Each key or value projection list ends with ';' and
		 * each table or mapping row goes on its own line.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("join orders : ");
			for (byte tag : orders) {
				sb.append(tag).append(' ');
			}
			sb.append('\n');

			sb.append("big table : ").append(bigTableTag).append('\n');

			sb.append("kv projections : ").append('\n');
			for (int[][] kvProjs : tableKVProjs) {
				for (int[] projs : kvProjs) {
					for (int col : projs) {
						sb.append(col).append(' ');
					}
					sb.append(';');
				}
				sb.append('\n');
			}

			sb.append("joined mapping : ").append('\n');
			for (int[] mapping : joinedMapping) {
				for (int col : mapping) {
					sb.append(col).append(' ');
				}
				sb.append('\n');
			}

			return sb.toString();
		}
	}

	/**
	 * Tags are widened to int so that setOneDimensionArray can be reused. The projections use "|"
	 * between tables, "," between key and value lists and spaces between columns, so {{{0}, {1,
	 * 2}}} is stored as "0,1 2".
	 */
	public static void setJoinDesc(Configuration conf, JoinDesc joinDesc) {

		int int_orders[] = new int[joinDesc.orders.length];
		for (int i = 0; i < joinDesc.orders.length; i++) {
			int_orders[i] = joinDesc.orders[i];
		}
		setOneDimensionArray(conf, "mastiff.join.orders", int_orders, "|");

		conf.setInt("mastiff.join.bigtable.tag", joinDesc.bigTableTag);

		setTwoDimensionsArray(conf, "mastiff.joined.mapping", joinDesc.joinedMapping, "|",
				" ");

		setThreeDimensionsArray(conf, "mastiff.join.table.kv.projections",
				joinDesc.tableKVProjs, "|", ",", " ");
	}

	/**
	 * Returns null when no join orders are stored. Tags are narrowed back to byte, and bigTableTag
	 * is -1 when its key is absent.
	 */
	public static JoinDesc getJoinDesc(Configuration conf) {
		int[] orders = getOneDimensionArray(conf, "mastiff.join.orders",
				"|");
		if (orders == null)
			return null;

		JoinDesc joinDesc = new JoinDesc();
		joinDesc.orders = new byte[orders.length];
		for (int i = 0; i < orders.length; i++) {
			joinDesc.orders[i] = (byte) orders[i];
		}

		joinDesc.bigTableTag = (byte) conf.getInt(
				"mastiff.join.bigtable.tag", -1);

		joinDesc.joinedMapping = getTwoDimensionsArray(conf, "mastiff.joined.mapping", "|",
				" ");

		joinDesc.tableKVProjs = getThreeDimensionsArray(conf,
				"mastiff.join.table.kv.projections", "|", ",", " ");

		return joinDesc;
	}

	/**
	 * Parses a map-join query file and returns -1 when the table count is missing. For each tag
	 * 0..n-1 it parses that table's properties file, re-tags the description, converts and stores
	 * its predicates, copies the materialization keys and writes the table under the tag. The join
	 * plan keys are copied as text and must use the formats getJoinDesc expects.
	 */
	public static int parseMapJoinQueryFile(String queryFile, Configuration conf)
			throws IOException {

		java.util.Properties props = new java.util.Properties();
		InputStream in = new BufferedInputStream(new FileInputStream(queryFile));
		props.load(in);
		in.close();

		/** parse number of tables */
		String str_num_jointables = props.getProperty("mastiff.num.join.tables");
		if (str_num_jointables == null)
			return -1;
		int numJoinTables = Integer.valueOf(str_num_jointables);

		for (int tag = 0; tag < numJoinTables; tag++) {
			String tablePropertiesFile = props
					.getProperty("mastiff.table.properties." + tag);
			if (tablePropertiesFile == null) {
				throw new IOException("Can not find the properties file for table "
						+ tag);
			}
			// Called without a query file, so the table keys are written under DEFAULT_TABLE_TAG
			// and the call returns 0.
			if (MastiffMapReduce.parseTableConfigureFile(tablePropertiesFile,
					conf) < 0)
				return -1;

			// Reads back the default-tag keys just written. The next table overwrites them, so the
			// copy must be taken and re-tagged inside the loop.
			TableDesc tDesc = getTableDesc(conf, DEFAULT_TABLE_TAG);
			tDesc.tag = (byte) tag;

			/**
			 * get predicate clusters
			 */
			String str_predicateclusters = props
					.getProperty("mastiff.predicate.clusters." + tag);

			if (str_predicateclusters != null) {
				PredicateDesc predicateDesc = new PredicateDesc();

				StringTokenizer st = new StringTokenizer(str_predicateclusters,
						"|");
				predicateDesc.predicateClusters = new int[st.countTokens()];
				int i = 0;
				while (st.hasMoreTokens()) {
					predicateDesc.predicateClusters[i] = Integer.valueOf(st
							.nextToken());
					i++;
				}

				/**
				 * get predicate columns
				 */
				String str_predicatecolumns = props
						.getProperty("mastiff.predicate.columns." + tag);
				st = new StringTokenizer(str_predicatecolumns, "|");
				predicateDesc.predicateCols = new int[st.countTokens()][];
				i = 0;
				while (st.hasMoreTokens()) {
					StringTokenizer st1 = new StringTokenizer(st.nextToken(),
							" ");
					int[] columns = new int[st1.countTokens()];
					int j = 0;
					LOG.debug("Predicate cluster "
							+ predicateDesc.predicateClusters[i] + " has "
							+ columns.length + " predicate cols.");
					while (st1.hasMoreTokens()) {
						columns[j] = Integer.valueOf(st1.nextToken());
						j++;
					}
					predicateDesc.predicateCols[i] = columns;
					i++;
				}

				/**
				 * get predicate types
				 */
				String str_predicatetypes = props
						.getProperty("mastiff.predicate.types." + tag);
				st = new StringTokenizer(str_predicatetypes, "|");
				predicateDesc.predicateTypes = new Predicate.Type[st.countTokens()][];
				i = 0;
				while (st.hasMoreTokens()) {
					StringTokenizer st1 = new StringTokenizer(st.nextToken(),
							" ");
					Predicate.Type[] types = new Predicate.Type[st1.countTokens()];
					int j = 0;
					while (st1.hasMoreTokens()) {
						types[j] = Predicate.Type.valueOf(st1.nextToken());
						j++;
					}
					predicateDesc.predicateTypes[i] = types;
					i++;
				}

				String date_format = MastiffMapReduce.getDateTypeFormat(conf);
				SimpleDateFormat formatter = new SimpleDateFormat(date_format);

				/**
				 * get predicate consts
				 */
				String str_predicateobjs = props
						.getProperty("mastiff.predicate.constants."
								+ tag);
				st = new StringTokenizer(str_predicateobjs, "|");
				predicateDesc.predicateConstants = new Object[st.countTokens()][];
				i = 0;
				while (st.hasMoreTokens()) {
					StringTokenizer st1 = new StringTokenizer(st.nextToken(),
							" ");
					Object[] constants = new Object[st1.countTokens()];
					int j = 0;
					while (st1.hasMoreTokens()) {
						String token = st1.nextToken();
						// tDesc comes from keys written before any DATE rewrite, so date columns
						// still report DATE here and get the seconds conversion.
						ClusterAccessor.DataType dt = tDesc.clusterTypes
								.get(predicateDesc.predicateClusters[i]).get(
										predicateDesc.predicateCols[i][j]);
						if (dt == ClusterAccessor.DataType.DATE) {
							try {
								constants[j] = new LongWritable(formatter
										.parse(token).getTime() / 1000);
							} catch (ParseException e) {
								throw new IOException(
										StringUtils.stringifyException(e));
							}
						} else
							constants[j] = ClusterAccessor.getWritable(dt,
									token);
						j++;
					}
					predicateDesc.predicateConstants[i] = constants;
					i++;
				}

				MastiffMapReduce.setPredicateDesc(conf, tDesc, predicateDesc);
			}

			/**
			 * get materialized columns
			 */
			String str_materialized_clusters = props
					.getProperty("mastiff.materialized.clusters." + tag);
			if (str_materialized_clusters == null) {
				throw new IOException(
						"no materialized clusters defined for table " + tag);
			}
			// Only the clusters property is checked; the columns and mapping properties are copied
			// without a check.
			conf.set("mastiff.materialized.clusters." + tag,
					str_materialized_clusters);

			conf.set("mastiff.materialized.columns." + tag, props
					.getProperty("mastiff.materialized.columns." + tag));

			conf.set("mastiff.materialized.result.mapping." + tag, props
					.getProperty("mastiff.materialized.result.mapping." + tag));

			// Same DATE to LONG rewrite as parseQueryFile, applied to this table's copy before it
			// is stored under its tag.
			for(int i = 0; i < tDesc.tableSchema[0].length; i++){
				if(tDesc.tableSchema[0][i] == ClusterAccessor.DataType.DATE)
					tDesc.tableSchema[0][i] = ClusterAccessor.DataType.LONG;
			}
			
			for(int i = 0; i < tDesc.clusterTypes.size(); i++){
				for(int j = 0; j < tDesc.clusterTypes.get(i).size(); j++){
					if(tDesc.clusterTypes.get(i).get(j) == ClusterAccessor.DataType.DATE)
						tDesc.clusterTypes.get(i).set(j, ClusterAccessor.DataType.LONG);
				}
			}
			
			MastiffMapReduce.setTableDesc(conf, tDesc);
		}

		// These values are copied without parsing, so they must already be in the separator format
		// that getJoinDesc reads.
		conf.set("mastiff.join.orders", props.getProperty("mastiff.join.orders"));
		conf.set("mastiff.join.bigtable.tag", props.getProperty("mastiff.join.bigtable.tag"));
		conf.set("mastiff.joined.mapping", props.getProperty("mastiff.joined.mapping"));
		conf.set("mastiff.join.table.kv.projections",
				props.getProperty("mastiff.join.table.kv.projections"));

		return 0;
	}

	public static void setOutputAlgorithm(Configuration conf,
			Compression.Algorithm algo) {
		// null is stored as NONE, and getOutputAlgorithm maps NONE back to null, so both mean no
		// compression.
		conf.set("mastiff.output.compression.algorithm",
				(algo == null ? Compression.Algorithm.NONE : algo)
						.toString());
	}

	public static Compression.Algorithm getOutputAlgorithm(Configuration conf) {
		// An absent key and NONE both yield null.
		Compression.Algorithm algo = null;
		String str_algo = conf.get("mastiff.output.compression.algorithm");
		if (str_algo != null) {
			algo = Compression.Algorithm.valueOf(str_algo);
			if (algo == Compression.Algorithm.NONE)
				algo = null;
		}
		return algo;
	}

	public static void setFileSinkFormat(Configuration conf, FileSinkOperator.TYPE type) {
		conf.set("mastiff.output.format", type.toString());
	}

	public static FileSinkOperator.TYPE getFileSinkFormat(Configuration conf) {
		// TEXT is the output format when none is configured.
		FileSinkOperator.TYPE type = FileSinkOperator.TYPE.TEXT;
		String str_type = conf.get("mastiff.output.format");
		if (str_type != null) {
			type = FileSinkOperator.TYPE.valueOf(str_type);
		}
		return type;
	}
	
	/**
	 * Instantiates the comparator class configured under argument with conf; otherwise falls back
	 * to the WritableComparator registered for keyClz. asSubclass throws ClassCastException if
	 * keyClz is not a WritableComparable.
	 */
	public static RawComparator getKeyComparator(Configuration conf, String argument, Class keyClz){
	    Class<? extends RawComparator> theClass = conf.getClass(argument, null, RawComparator.class);
	    if (theClass != null)
	      return ReflectionUtils.newInstance(theClass, conf);
	    return WritableComparator.get(keyClz.asSubclass(WritableComparable.class));
	}
	
	public static void setKeyComparatorClass(Configuration conf, String argument, Class<? extends RawComparator> theClass){
		// setClass rejects a class that does not implement RawComparator.
		conf.setClass(argument, theClass, RawComparator.class);
	}
}
