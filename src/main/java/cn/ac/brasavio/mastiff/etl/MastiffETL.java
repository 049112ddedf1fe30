/*
 * Converts input records into Mastiff segment files through MapReduce jobs set up by initETLTool.
 * Each MastiffEtlMapper task copies a record's columns into clusters via columnsMapping and feeds
 * each cluster's values, plain or run-length, to a page encoder. It emits every full page, and on
 * a record with a negative key the remaining pages plus one segment meta per cluster, all keyed by
 * a SegmentId built from the task id, cluster and page. MastiffEtlReducer receives these grouped
 * and writes them through one SegmentFile.Writer, opening and closing segments and clusters as
 * keys change. An optional reorder stage (MastiffReorderMapper and MastiffReorderReducer) sorts
 * raw records by the columns stored with initSortedETLTool.
 */
package cn.ac.brasavio.mastiff.etl;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.etl.ETLUtils.ClusterGroupComparator;
import cn.ac.brasavio.mastiff.etl.ETLUtils.SegmentId;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.coding.Compression.Algorithm;
import cn.ac.brasavio.mastiff.io.coding.Encoder;
import cn.ac.brasavio.mastiff.io.coding.FixedLenEncoder;
import cn.ac.brasavio.mastiff.io.coding.VarLenEncoder;
import cn.ac.brasavio.mastiff.io.segmentfile.PageMeta;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.lib.NullOutputFormat;
import org.apache.hadoop.util.StringUtils;

public class MastiffETL {
	public static class MastiffEtlReducer extends MapReduceBase implements
			Reducer<SegmentId, BytesWritable, NullWritable, NullWritable> {
		static final Log LOG = LogFactory.getLog(MastiffEtlReducer.class);
		FileSystem fs;
		Path outputPath;
		SegmentFile.Writer writer;
		List<List<DataType>> clusterSchema;
		/**
		 * Copy of the last key seen; null until the first reduce call, and close() relies on that
		 * null to tell whether any segment was opened.
		 */
		SegmentId prevSegmentId = null;

		/**
		 * Must run before any reduce call, since reduce and close use the writer it creates. The
		 * file name comes from the task's partition, so each reduce task writes its own file under
		 * the work output path. An IOException closes the file system and is rethrown as a
		 * RuntimeException.
		 */
		protected void preConfigure(JobConf job, DataType[][] clusterTypes) {
			clusterSchema = ETLUtils.getSchema(clusterTypes);
			try {
				Path outputDir = FileOutputFormat.getWorkOutputPath(job);
				String filename = ETLUtils.getOutputName(ETLUtils.getPartition(job));
				fs = outputDir.getFileSystem(job);
				outputPath = new Path(outputDir, filename);
				LOG.info("Write to file " + outputPath);
				writer = new SegmentFile.Writer(fs, outputPath, clusterSchema,
						MastiffMapReduce.getReadMastiffPageMeta(job));
			} catch (IOException e) {
				LOG.info(StringUtils.stringifyException(e));
				try {
					if (fs != null) {
						fs.close();
					}
				} catch (IOException e2) {
				}
				throw new RuntimeException(e);
			}
		}

		/**
		 * Reused across values to parse each value's bytes in place.
		 */
		DataInputBuffer in = new DataInputBuffer();

		@SuppressWarnings("deprecation")
		@Override
		public void reduce(SegmentId key, Iterator<BytesWritable> value,
				OutputCollector<NullWritable, NullWritable> output,
				Reporter reporter) throws IOException {
			// The first call opens both a segment and a cluster. Later calls finish and reopen
			// only what changed: a new segment closes the open cluster and segment first, while a
			// new cluster in the same segment closes just the cluster. The key is duplicated
			// because the framework may reuse the key object between calls.
			if (prevSegmentId == null) {
				prevSegmentId = key.duplicate();
				System.out.println("Open a new Segment " + prevSegmentId.segmentId + ".");
				reporter.incrCounter(SegmentCounter.SEGMENTNUMBER, 1);
				writer.beginSegment();
				System.out.println("Open a new cluster " + prevSegmentId.cluster + ".");
				writer.beginCluster();
			} else {
				if (!prevSegmentId.isInSameSegment(key)) {
					System.out.println("Close segment " + prevSegmentId.segmentId + ".");
					prevSegmentId.copy(key);
					System.out.println("Open a new segment " + prevSegmentId.segmentId + ".");
					writer.finishCluster();
					writer.finishSegment();
					reporter.incrCounter(SegmentCounter.SEGMENTNUMBER, 1);
					writer.beginSegment();
					System.out.println("Open a new cluster " + prevSegmentId.cluster + ".");
					writer.beginCluster();
				} else if (!prevSegmentId.isInSameCluster(key)) {
					prevSegmentId.copy(key);
					writer.finishCluster();
					writer.beginCluster();
					System.out.println("Open a new cluster " + prevSegmentId.cluster + ".");
				}
			}

			// the first value of a group is the segment meta, the rest are pages
			int ind = 0;
			PageMeta pm;
			while (value.hasNext()) {
				pm = new PageMeta();
				BytesWritable bw = value.next();
				in.reset(bw.getBytes(), 0, bw.getLength());
				// Page values are laid out as int length, the encoded page, then the meta written
				// by outputPage, so the meta is read after skipping the page, and the page itself
				// starts at offset 4. With len 1000 the page occupies bytes 4..1003 and the meta
				// begins at byte 1004.
				if (ind != 0) {
					int len = in.readInt();
					in.skip(len);
					pm.readFields(in);
					writer.append(bw.getBytes(), 4, len, pm);
				} else {
					// The segment meta value has no length prefix, so its fields are read from the
					// start.
					pm.readFields(in);
					writer.addSegmentMeta(key.getClusterId(), pm);
				}
				ind++;
			}
		}

		@Override
		public void close() throws IOException {
			super.close();
			// Finishes only when reduce ran at least once, since only then is a cluster and
			// segment open.
			if (writer != null && prevSegmentId != null) {
				writer.finishCluster();
				writer.finishSegment();
				writer.close();
			}
		}
	}

	protected enum SegmentCounter {
		SEGMENTNUMBER
	}

	/**
	 * Emits each loadable record unchanged, keyed by the concatenated Writable bytes of the
	 * configured sort columns. getETLSortedColumns must return non-null here, so initSortedETLTool
	 * has to have been called on the job.
	 */
	public abstract static class MastiffReorderMapper extends MapReduceBase
			implements Mapper {
		List<List<DataType>> originalSchema;
		Row originalRow;
		int[] sortedCols;
		DataOutputBuffer outBuffer = new DataOutputBuffer();
		ETLKey outKey = new ETLKey();

		@Override
		public void configure(JobConf job) {
			super.configure(job);
			originalSchema = MastiffMapReduce.getTableClusterTypes(job);
			originalRow = new Row(originalSchema.get(0));
			sortedCols = getETLSortedColumns(job);
		}

		@Override
		public void map(Object key, Object value, OutputCollector output,
				Reporter reporter) throws IOException {
			if (!extractRow(value, originalRow))
				return;

			outBuffer.reset();
			for (int col : sortedCols) {
				((WritableComparable) originalRow.get(col).getObject())
						.write(outBuffer);
			}

			outKey.set(outBuffer.getData(), 0, outBuffer.getLength());
			// Each key gets a fresh random hash code, independent of its bytes.
			outKey.setHashCode(random.nextInt());

			output.collect(outKey, value);
		}

		protected abstract boolean extractRow(Object value, Row r);
	}

	/**
	 * Passes every value through under a null key, so the output follows the order in which keys
	 * reach the reducer.
	 */
	public static class MastiffReorderReducer extends MapReduceBase implements
			Reducer<ETLKey, Text, NullWritable, Text> {
		@Override
		public void reduce(ETLKey key, Iterator<Text> values,
				OutputCollector<NullWritable, Text> output, Reporter reporter)
				throws IOException {
			while (values.hasNext()) {
				output.collect(NullWritable.get(), values.next());
			}
		}
	}

	public abstract static class MastiffEtlMapper extends MapReduceBase
			implements Mapper {
		List<List<DataType>> originalSchema;
		Row originalRow;
		int numFields;

		List<List<DataType>> clusterSchema;
		int numClusters;
		ClusterAccessor[] accessors;
		/**
		 * Second accessor per cluster, used only to serialize max and min rows, so that work does
		 * not go through the accessor that serializes page values.
		 */
		ClusterAccessor[] backups;
		Row[] rows;
		/**
		 * For RLE clusters, the row of the run being counted; null until the cluster's first row.
		 */
		Row[] prevRows;
		/**
		 * Max and min of the page being filled; null after each emitted page until the next value
		 * is appended.
		 */
		Row[] maxs;
		Row[] mins;
		/**
		 * Max and min over every emitted page of the segment; null means the cluster emitted no
		 * page.
		 */
		Row[] segMaxs;
		Row[] segMins;
		Encoder[] compressors;
		Encoder.CodingType[] codings;

		ValPair[] vps;
		ValPair[] backupVps;
		PageMeta[] pms;
		/**
		 * Per-cluster page counter used as the page id of each emitted key.
		 */
		int[] pageIds;
		/**
		 * For RLE clusters, the row position where the current run starts; numReps holds its
		 * length.
		 */
		int[] startPoss;
		int[] numReps;
		SegmentId segId;

		BytesWritable outValue = new BytesWritable();
		DataOutputBuffer out = new DataOutputBuffer();
		int debugrows = 0;
		/**
		 * Out-parameter through which serialize reports the length of the bytes it returns.
		 */
		int[] tmpLength = new int[1];

		/**
		 * columnsMapping[i] lists, in order, the original column indices copied into cluster i's
		 * row.
		 */
		int[][] columnsMapping;

		/**
		 * Must be called before map. All arrays are indexed by cluster, so pagesizes, algorithms,
		 * codings and columnsMapping need an entry for each cluster in clusterTypes. The
		 * algorithms entry of every RLE cluster is set to null in the caller's array, so those
		 * encoders get no compression algorithm.
		 */
		protected void preConfigure(JobConf job, DataType[][] originalTypes,
				DataType[][] clusterTypes, int[] pagesizes,
				Algorithm[] algorithms, Encoder.CodingType[] codings, int[][] columnsMapping) {
			this.columnsMapping = columnsMapping;
			this.codings = codings;
			originalSchema = ETLUtils.getSchema(originalTypes);
			originalRow = new Row(originalSchema.get(0));
			numFields = originalSchema.get(0).size();

			clusterSchema = ETLUtils.getSchema(clusterTypes);
			numClusters = clusterSchema.size();
			accessors = new ClusterAccessor[numClusters];
			backups = new ClusterAccessor[numClusters];
			rows = new Row[numClusters];
			prevRows = new Row[numClusters];
			maxs = new Row[numClusters];
			mins = new Row[numClusters];
			segMaxs = new Row[numClusters];
			segMins = new Row[numClusters];
			compressors = new Encoder[numClusters];

			vps = new ValPair[numClusters];
			backupVps = new ValPair[numClusters];
			pms = new PageMeta[numClusters];
			pageIds = new int[numClusters];
			startPoss = new int[numClusters];
			numReps = new int[numClusters];

			for (int i = 0; i < numClusters; i++) {
				accessors[i] = new ClusterAccessor();
				accessors[i].init(clusterSchema.get(i));
				backups[i] = new ClusterAccessor(accessors[i]);
				rows[i] = new Row(clusterSchema.get(i));
				prevRows[i] = null;

				if (codings[i] == Encoder.CodingType.RLE) {
					algorithms[i] = null;
				}

				// A positive fixed length selects the fixed-length encoder; RLE widens each entry
				// by 8 bytes for the run fields serialized with the row.
				if (accessors[i].getFixedLen() > 0) {
					compressors[i] = new FixedLenEncoder(pagesizes[i],
							accessors[i].getFixedLen()
									+ (codings[i] == Encoder.CodingType.RLE ? 8
											: 0), 0, algorithms[i]);
				} else {
					compressors[i] = new VarLenEncoder(pagesizes[i], 0,
							algorithms[i]);
				}
				compressors[i].reset();
				vps[i] = new ValPair();
				backupVps[i] = new ValPair();
				pms[i] = new PageMeta();
				pms[i].startPos = 0;
				pms[i].numPairs = 0;
				pageIds[i] = 0;
				startPoss[i] = 0;
				numReps[i] = 0;
			}

			segId = new SegmentId();
			// The task id becomes the segment id, so each map task's output forms its own segment.
			segId.setSegmentId(job.get("mapred.task.id"));
		}

		protected abstract boolean extractRow(Object value, Row originalRow);

		public void map(Object key, Object value, OutputCollector output,
				Reporter reporter) throws IOException {
			// a negative key flushes all pending pages and the segment meta
			if (((LongWritable) key).get() < 0) {
				for (int i = 0; i < numClusters; i++) {
					// Emit the still-open run before the last page; otherwise each RLE cluster
					// would lose its trailing run. A split without loadable rows has none.
					if (codings[i] == Encoder.CodingType.RLE && prevRows[i] != null) {
						vps[i].data = accessors[i].serialize(prevRows[i], startPoss[i], numReps[i], tmpLength);
						vps[i].offset = 0;
						vps[i].length = tmpLength[0];
						vps[i].pos = startPoss[i];
						while (!compressors[i].append(vps[i])) {
							outputPage(i, output, reporter);
						}
						if (maxs[i] != null && mins[i] != null) {
							prevRows[i].compareAndSetMaxMin(maxs[i], mins[i]);
						} else {
							maxs[i] = prevRows[i].duplicate();
							mins[i] = prevRows[i].duplicate();
						}
						pms[i].numPairs += numReps[i];
					}
					outputPage(i, output, reporter);
				}
				// A cluster that output no page (no row loaded) has no segment meta either.
				for (int i = 0; i < numClusters; i++) {
					if (segMaxs[i] != null) {
						outputSegmentMeta(i, output, reporter);
					}
				}
			}

			if (!extractRow(value, originalRow)) {
				return;
			}

			for (int i = 0; i < numClusters; i++) {
				int ind = 0;
				for (int col : columnsMapping[i]) {
					rows[i].setValue(ind, originalRow.getValue(col));
					ind++;
				}
				// Non-RLE values are appended one per row at absolute position startPos +
				// numPairs. After a first page of 500 rows starting at 0, the next row goes to
				// position 500.
				if (codings[i] != Encoder.CodingType.RLE) {
					vps[i].data = accessors[i].serialize(rows[i], tmpLength);
					vps[i].offset = 0;
					vps[i].length = tmpLength[0];
					vps[i].pos = pms[i].startPos + pms[i].numPairs;
					// append returns false when the page is full; the page is emitted and the
					// encoder reset, then the same value is retried.
					while (!compressors[i].append(vps[i])) {
						outputPage(i, output, reporter);
					}
					if (maxs[i] != null && mins[i] != null) {
						rows[i].compareAndSetMaxMin(maxs[i], mins[i]);
					} else {
						maxs[i] = rows[i].duplicate();
						mins[i] = rows[i].duplicate();
					}
					pms[i].numPairs++;
				} else {
					if (prevRows[i] == null) {
						prevRows[i] = rows[i].duplicate();
						numReps[i] = 1;
					} else {
						// A differing row closes the run. Rows A, A, A, B starting at position 0
						// emit A with start 0 and 3 repeats, then the run restarts with B at
						// position 3 and 1 repeat.
						if (prevRows[i].compareTo(rows[i]) != 0) {
							vps[i].data = accessors[i].serialize(prevRows[i], startPoss[i], numReps[i], tmpLength);
							vps[i].offset = 0;
							vps[i].length = tmpLength[0];
							vps[i].pos = startPoss[i];
							while (!compressors[i].append(vps[i])) {
								outputPage(i, output, reporter);
							}
							if (maxs[i] != null && mins[i] != null) {
								prevRows[i].compareAndSetMaxMin(maxs[i], mins[i]);
							} else {
								maxs[i] = prevRows[i].duplicate();
								mins[i] = prevRows[i].duplicate();
							}
							// Copied rather than assigned because rows[i] is refilled for every
							// record.
							prevRows[i].copy(rows[i]);
							startPoss[i] += numReps[i];
							pms[i].numPairs += numReps[i];
							numReps[i] = 1;
						} else {
							numReps[i]++;
						}
					}
				}
			}
		}

		/**
		 * Emits the encoder's current page, if it holds any bytes, as int length, page bytes, max,
		 * min, startPos and numPairs, keyed by this cluster and its next page id. Afterwards
		 * startPos moves past the emitted pairs and numPairs returns to 0. The page max and min
		 * either become the segment max and min (first page) or are merged into them.
		 */
		private void outputPage(int clsId, OutputCollector output,
				Reporter reporter) throws IOException {
			byte[] buffer = compressors[clsId].getPage();
			int len = compressors[clsId].getPageLen();
			// nothing to output
			if (buffer == null || len <= 0) {
				return;
			} else {
				out.reset();
				out.writeInt(len);
				out.write(buffer, 0, len);
				// backup max
				backupVps[clsId].data = backups[clsId].serialize(maxs[clsId], tmpLength);
				backupVps[clsId].offset = 0;
				backupVps[clsId].length = tmpLength[0];
				backupVps[clsId].write(out);
				// backup min
				backupVps[clsId].data = backups[clsId].serialize(mins[clsId], tmpLength);
				backupVps[clsId].length = tmpLength[0];
				backupVps[clsId].write(out);
				out.writeInt(pms[clsId].startPos);
				out.writeInt(pms[clsId].numPairs);

				// update segment max min value
				if (segMaxs[clsId] != null && segMins[clsId] != null) {
					Row.updateMaxMins(segMaxs[clsId], segMins[clsId],
							maxs[clsId], mins[clsId]);
				} else {
					// The page's rows are taken over, not copied, which is why maxs and mins are
					// set to null below instead of being reused.
					segMaxs[clsId] = maxs[clsId];
					segMins[clsId] = mins[clsId];
				}

				segId.setPageId(pageIds[clsId]);
				segId.setClusterId(clsId);
				outValue.set(out.getData(), 0, out.getLength());
				output.collect(segId, outValue);
				// update
				pageIds[clsId]++;
				pms[clsId].startPos += pms[clsId].numPairs;
				pms[clsId].numPairs = 0;

				// leave MaxMins to updateMaxMins
				maxs[clsId] = null;
				mins[clsId] = null;

				// reset the encoder for the next page
				compressors[clsId].reset();

				// increase cluster counter for monitor
				if (clsId < ClusterPageCounter.values().length - 1)
					reporter.incrCounter(ClusterPageCounter.values()[clsId], 1);
				else
					reporter.incrCounter(ClusterPageCounter.OTHERCLUSTERS, 1);
			}
		}

		/**
		 * Emits the cluster's segment-wide max and min, then 0 and the final startPos, in the
		 * places where a page writes its startPos and numPairs. Since startPos has moved past
		 * every emitted page, it equals the cluster's total pair count: pages of 500 and 120 pairs
		 * give 620. Page id -1 marks this value. segMaxs must be set, so callers skip clusters
		 * that emitted no page.
		 */
		private void outputSegmentMeta(int clsId, OutputCollector output,
				Reporter reporter) throws IOException {
			out.reset();
			// backup max
			backupVps[clsId].data = backups[clsId].serialize(segMaxs[clsId], tmpLength);
			backupVps[clsId].offset = 0;
			backupVps[clsId].length = tmpLength[0];
			backupVps[clsId].write(out);
			// backup min
			backupVps[clsId].data = backups[clsId].serialize(segMins[clsId], tmpLength);
			backupVps[clsId].length = tmpLength[0];
			backupVps[clsId].write(out);
			out.writeInt(0);
			out.writeInt(pms[clsId].startPos);
			segId.setPageId(-1);
			segId.setClusterId(clsId);
			outValue.set(out.getData(), 0, out.getLength());
			output.collect(segId, outValue);
		}
	}

	// clusters counter
	protected enum ClusterPageCounter {
		CLUSTER1, CLUSTER2, CLUSTER3, CLUSTER4, CLUSTER5, CLUSTER6, CLUSTER7, CLUSTER8, CLUSTER9, CLUSTER10, CLUSTER11, CLUSTER12, CLUSTER13, CLUSTER14, CLUSTER15, CLUSTER16, OTHERCLUSTERS
	}

	public static void initETLTool(JobConf conf,
			Class<? extends MastiffEtlMapper> mapperCls,
			Class<? extends MastiffEtlReducer> reducerCls) {
		// Defaults the input format to TextInputFormat.
		initETLTool(conf, mapperCls, reducerCls, TextInputFormat.class);
	}

	/**
	 * Map output is SegmentId to BytesWritable. The job output format discards records because the
	 * reducer writes segment files itself. Values are grouped with ClusterGroupComparator, and
	 * reduce tells segment and cluster changes apart between its calls.
	 */
	public static void initETLTool(JobConf conf,
			Class<? extends MastiffEtlMapper> mapperCls,
			Class<? extends MastiffEtlReducer> reducerCls,
			Class<? extends InputFormat> inputFormatCls) {
		conf.setOutputKeyClass(NullWritable.class);
		conf.setOutputValueClass(NullWritable.class);
		conf.setMapOutputKeyClass(SegmentId.class);
		conf.setMapOutputValueClass(BytesWritable.class);
		conf.setMapperClass(mapperCls);
		conf.setReducerClass(reducerCls);
		conf.setInputFormat(inputFormatCls);
		conf.setOutputFormat(NullOutputFormat.class);
		conf.setOutputValueGroupingComparator(ClusterGroupComparator.class);
	}

	/**
	 * Stores the columns as a space-separated list, so {2, 0, 5} becomes "2 0 5". deleteCharAt
	 * drops the trailing space, so sortedCols must not be empty.
	 */
	public static void initSortedETLTool(JobConf conf, int[] sortedCols) {
		StringBuilder sb = new StringBuilder();
		for (int col : sortedCols) {
			sb.append(col).append(' ');
		}
		sb.deleteCharAt(sb.length() - 1);
		conf.set(ETL_SORTED_COLUMNS, sb.toString());
	}

	/**
	 * Returns null when the setting is absent; otherwise it parses each space-separated token, so
	 * "2 0 5" yields {2, 0, 5}.
	 */
	public static int[] getETLSortedColumns(Configuration conf) {
		String str = conf.get(ETL_SORTED_COLUMNS);
		if (str == null)
			return null;

		StringTokenizer st = new StringTokenizer(str);
		int[] cols = new int[st.countTokens()];
		int ind = 0;
		while (st.hasMoreTokens()) {
			cols[ind] = Integer.valueOf(st.nextToken());
			ind++;
		}
		return cols;
	}

	private static final String ETL_SORTED_COLUMNS = "mastiff.etl.sorted.columns";

	/**
	 * Shared by every reorder mapper in the JVM to draw key hash codes; seeded from the clock.
	 */
	static final Random random = new Random(System.currentTimeMillis());
	static final Log LOG = LogFactory.getLog(MastiffETL.class);
}
