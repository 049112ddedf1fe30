/*
 * Gathers helpers for ETL jobs: temporary path naming, reading task settings from the job
 * configuration, zero-padded segment and index file names and their reverse parsing, and
 * conversions between list and array schemas. It also builds AND-ed constant predicates and checks
 * rows against them, and wraps one aggregation into a hash or sorted group-by operator. Two key
 * types, SegmentId and SegmentIdWithKeys, carry their own serialized layouts, and the two raw
 * comparators read those layouts directly. The name and parse methods share one NumberFormat,
 * which the JDK does not make thread-safe, so all of them are synchronized.
 */
package cn.ac.brasavio.mastiff.etl;

import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.operators.Aggregations;
import cn.ac.brasavio.mastiff.operators.ExprConstantDesc;
import cn.ac.brasavio.mastiff.operators.ExprDesc;
import cn.ac.brasavio.mastiff.operators.ExpressionEvaluator;
import cn.ac.brasavio.mastiff.operators.GroupByOperator;
import cn.ac.brasavio.mastiff.operators.HashGroupByOperator;
import cn.ac.brasavio.mastiff.operators.Operator;
import cn.ac.brasavio.mastiff.operators.Predicate;
import cn.ac.brasavio.mastiff.operators.SortedGroupByOperator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapred.JobConf;

public class ETLUtils {

	/**
	 * Seeded from the current time and used only to make fallback task ids.
	 */
	private static final java.util.Random randGen = new java.util.Random(java.util.Calendar.getInstance().getTimeInMillis());
	private static final String tmpPrefix = "_tmp.";
	
	public static Path toTempPath(Path orig) {
	    // Adding the prefix is idempotent: /out/part-0 becomes /out/_tmp.part-0, and that path
	    // comes back unchanged.
	    if (orig.getName().indexOf(tmpPrefix) == 0) {
	      return orig;
	    } else {
	      return new Path(orig.getParent(), tmpPrefix + orig.getName());
	    }
  }

  public static Path toTempPath(String orig) {
    return toTempPath(new Path(orig));
  }
	
  public static Path getOutputPath(JobConf conf) {
    String name = conf.get("mapred.output.dir");
    // Null when the job has no output directory set.
    return name == null ? null: new Path(name);
  }
  
  public static String getTaskId(Configuration hconf) {
    // A null configuration, a missing id or an empty id all lead to a random id such as
    // "task_-1234"; the number can be negative.
    String taskid = (hconf == null) ? null : hconf.get("mapred.task.id");
    if ((taskid == null) || taskid.equals("")) {
      return ("task_" + randGen.nextInt());
    } else {
      return taskid;
    }
  }

  public static int getPartition(Configuration conf) {
    // Defaults to 0 when the key is absent.
    return conf.getInt("mapred.task.partition", 0); 
  }

	// parse date-type data
	public static int dateToInt(String value) {
		// Dash-separated fields combine as first*10000 + second*100 + third, and missing fields
		// add nothing: "7-3" gives 70300 and "" gives 0; a non-numeric field throws
		// NumberFormatException.
		StringTokenizer st = new StringTokenizer(value, "-");
		int result = 0;

		if (st.hasMoreTokens())
			result += Integer.valueOf(st.nextToken()) * 10000;

		if (st.hasMoreTokens())
			result += Integer.valueOf(st.nextToken()) * 100;

		if (st.hasMoreTokens())
			result += Integer.valueOf(st.nextToken());

		return result;
	}
	
	private static NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();
	static {
	    // Pads to at least five digits with no grouping, so 42 formats as "00042" and 123456 keeps
	    // all six digits.
	    NUMBER_FORMAT.setMinimumIntegerDigits(5);
	    NUMBER_FORMAT.setGroupingUsed(false);
	}

	/* Given a partition number, return seg file name */
	static final String outputPrefix = "mastiff-segfile-";
	public static synchronized String getOutputName(int partition) {
		// Partition 42 gives "mastiff-segfile-00042".
		return outputPrefix + NUMBER_FORMAT.format(partition);
	}

	public static synchronized int getPartitionFromFileName(String filename)
			throws ParseException {
		// The prefix is cut by length without checking it, then the rest is parsed:
		// "mastiff-segfile-00042" gives 42; a remainder that does not start with a number throws
		// ParseException.
		String partition_str = filename.substring(outputPrefix.length());
		Number partition_num = NUMBER_FORMAT.parse(partition_str);
		return partition_num.intValue();
	}
	
	/* Index file format: mif-xxx */
	static final String indexPrefix = "mif-";
	public static synchronized String getIndexName(int partition) {
		// Partition 7 gives "mif-00007", and getPartitionFromIndexFile turns it back into 7.
		return indexPrefix + NUMBER_FORMAT.format(partition);
	}
	
	public static synchronized int getPartitionFromIndexFile(String idxFile)
			throws ParseException {
		String partition_str = idxFile.substring(indexPrefix.length());
		Number partition_num = NUMBER_FORMAT.parse(partition_str);
		return partition_num.intValue();
	}
	
	public static ClusterAccessor.DataType[][] getSchema(List<List<ClusterAccessor.DataType>> types) { 
		// Builds a jagged array: each cluster row is sized to its own list and keeps list order.
		ClusterAccessor.DataType typesArray[][] = new ClusterAccessor.DataType[types.size()][];
		int i = 0;
		for(List<ClusterAccessor.DataType> typeList : types) {
			typesArray[i] = new ClusterAccessor.DataType[typeList.size()];
			int j = 0;
			for(ClusterAccessor.DataType type : typeList)
				typesArray[i][j++] = type;
			i++;
		}
		return typesArray;
	}
	
	public static List<List<ClusterAccessor.DataType>> getSchema(ClusterAccessor.DataType[][] types) {
		// Reverse of the list-to-array form, one new list per cluster.
		List<List<ClusterAccessor.DataType>> schemaLists = new ArrayList<List<ClusterAccessor.DataType>>();
		for(ClusterAccessor.DataType[] dts : types) {
			List<ClusterAccessor.DataType> schema = new ArrayList<ClusterAccessor.DataType>();
			for(ClusterAccessor.DataType dt : dts)
				schema.add(dt);
			schemaLists.add(schema);
		}
		return schemaLists;
	}
	
	public static List<ClusterAccessor.DataType> getSchema(ClusterAccessor.DataType[] types) {
		List<ClusterAccessor.DataType> schema = new ArrayList<ClusterAccessor.DataType>();
		for(ClusterAccessor.DataType dt : types)
			schema.add(dt);
		return schema;
	}
	
	// evaluate the expression in row with colInRow
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean evaluateRow(Row row, int[] colInRow, ExprConstantDesc desc) {
		// The constants, predicates and colInRow run in parallel, so entry i compares row column
		// colInRow[i] with constant i; the number of constants sets the loop count.
		int size = desc.getConstants().size();
		boolean success = true;
		// Every predicate must hold: constants [5, 10] with [GT, LT_EQ] and row values 7 and 10
		// pass, since 7 > 5 and 10 <= 10; no constants means true.
		for(int i = 0; i < size; i++) {
			int cmp = ((WritableComparable) row.get(colInRow[i]).getObject()).compareTo(desc.getConstants().get(i));
			switch(desc.getPredicates().get(i)) {
			case LT:
				success = cmp < 0;
				break;
			case LT_EQ:
				success = cmp <= 0;
				break;
			case EQ:
				success = cmp == 0;
				break;
			case GT_EQ:
				success = cmp >= 0;
				break;
			case GT:
				success = cmp > 0;
				break;
			default:
				// Only the five ordering predicates are handled; any other type throws.
				throw new UnsupportedOperationException("Do not support other predicate out (>, <, >=, <=, =).");
			}
			if(!success)
				return false;
		}
		
		return true;
	}
	
	public static boolean evaluateRow(Row row, int[][] colInRow, ExprDesc descs) {
		int i = 0;
		// Each sub-expression is treated as a constant description and uses colInRow[i] in the
		// same order; the first failure returns false, and an empty expression list returns true.
		for(ExprDesc desc : descs.getExpressions()) {
			if(!evaluateRow(row, colInRow[i], (ExprConstantDesc) desc))
				return false;
			i++;
		}
		
		return true;
	}
	
	/**
	 * The four arrays run in parallel by cluster; one constant description per cluster goes under
	 * a single AND.
	 */
	public static ExprDesc generateExprDesc(int[] clusterIds, int[][] cols, Predicate.Type[][] types, Object[][] objects) {
		List<ExprDesc> constantDesc = new ArrayList<ExprDesc>();
		for(int i = 0; i < clusterIds.length; i++)
			constantDesc.add(generateConstantDesc(clusterIds[i], cols[i], types[i], objects[i]));
		
		ExprDesc desc = new ExprDesc(ExprDesc.OP.AND);
		desc.setExpressions(constantDesc);
		return desc;
	}
	
	public static ExprConstantDesc generateConstantDesc(int clusterId, int[] cols, Predicate.Type[] types, Object[] objects){
		ExprConstantDesc desc = new ExprConstantDesc();
		
		List<Integer> colList = new ArrayList<Integer>();
		List<Predicate.Type> typeList = new ArrayList<Predicate.Type>();
		List<Object> objList = new ArrayList<Object>();
		// The length of cols sets the count, so types and objects need at least as many entries.
		for(int i = 0; i < cols.length; i++) {
			colList.add(cols[i]);
			typeList.add(types[i]);
			objList.add(objects[i]);
		}
		
		desc.set(clusterId, colList, typeList, objList);
		return desc;
	}
	
	/**
	 * Returns true only if column i of result equals the original row's column cols[i] for every
	 * i; an empty cols gives true.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean validate(ClusterAccessor result, Row originalRow, int[] cols) {
		for(int i = 0; i < cols.length; i++) {
			int cmp = result.getWritableObject(i).compareTo(originalRow.get(cols[i]).getObject());
			if(cmp != 0) {
				return false;
			}
		}
		
		return true;
	}
	
	public static GroupByOperator generateGroupByOperator(Operator aggOp, int[] aggCols,
			int aggCluster, Aggregations.AggFunction[] aggFuncs, ClusterAccessor aggCA, Operator grpOp, int[] grpCols, 
			int grpCluster, ClusterAccessor grpCA, Aggregations.AggregatorType at) {
		// Same as the full form with no group evaluator.
		return generateGroupByOperator(aggOp, aggCols, aggCluster,
				aggFuncs, aggCA, grpOp, grpCols, grpCluster, 
				grpCA, null, at);
	}
	
	public static GroupByOperator generateGroupByOperator(Operator aggOp, int[] aggCols,
			int aggCluster, Aggregations.AggFunction[] aggFuncs, ClusterAccessor aggCA, Operator grpOp, 
			int[] grpCols, int grpCluster, ClusterAccessor grpCA, ExpressionEvaluator grpEvaluator,
			Aggregations.AggregatorType at) {
		// The single aggregation is wrapped in one-element lists, the shape both operator
		// constructors take.
		List<Operator> aggOps = new ArrayList<Operator>();
		aggOps.add(aggOp);
		List<int[]> aggColList = new ArrayList<int[]>();
		aggColList.add(aggCols);
		List<Integer> aggClusters = new ArrayList<Integer>();
		aggClusters.add(aggCluster);
		List<Aggregations.AggFunction[]> aggFuncList = new ArrayList<Aggregations.AggFunction[]>();
		aggFuncList.add(aggFuncs);
		List<ClusterAccessor> aggCAs = new ArrayList<ClusterAccessor>();
		aggCAs.add(aggCA);
		// HASH picks the hash operator, which also takes grpEvaluator; any other type builds the
		// sorted operator without it.
		if(at == Aggregations.AggregatorType.HASH) {
			return new HashGroupByOperator(aggOps, aggColList, aggClusters, aggFuncList, aggCAs, 
					grpOp, grpCols, grpCluster, grpCA, grpEvaluator);
		}
		else {
			return new SortedGroupByOperator(aggOps, aggColList, aggClusters, aggFuncList, aggCAs, 
					grpOp, grpCols, grpCluster, grpCA);
		}
	}
	
	/**
	 * Builds a group-by with no grouping columns over one aggregation, choosing hash or sorted the
	 * same way.
	 */
	public static GroupByOperator generateGroupByOperator(Operator aggOp, int[] aggCols, int aggCluster,
			Aggregations.AggFunction[] aggFuncs, ClusterAccessor aggCA, Aggregations.AggregatorType at) {
		List<Operator> aggOps = new ArrayList<Operator>();
		aggOps.add(aggOp);
		List<int[]> aggColList = new ArrayList<int[]>();
		aggColList.add(aggCols);
		List<Integer> aggClusters = new ArrayList<Integer>();
		aggClusters.add(aggCluster);
		List<Aggregations.AggFunction[]> aggFuncList = new ArrayList<Aggregations.AggFunction[]>();
		aggFuncList.add(aggFuncs);
		List<ClusterAccessor> aggCAs = new ArrayList<ClusterAccessor>();
		aggCAs.add(aggCA);
		if(at == Aggregations.AggregatorType.HASH) {
			return new HashGroupByOperator(aggOps, aggColList, aggClusters, aggFuncList, aggCAs);
		}
		else {
			return new SortedGroupByOperator(aggOps, aggColList, aggClusters, aggFuncList, aggCAs);
		}
	}
	
  /**
   * Ignores pageId in both forms, so every page of one cluster within a segment compares equal and
   * falls into one group.
   */
  public static class ClusterGroupComparator implements RawComparator<SegmentId> {

    public ClusterGroupComparator() {}

    public int compare(SegmentId o1, SegmentId o2) {
      // The object form orders by segment id, then cluster.
      int cmp = o1.segmentId.compareTo(o2.segmentId);
      if (cmp == 0) {
        return o1.cluster - o2.cluster;
      } else {
        return cmp;
      }
    }

    /**
     * The raw form reads SegmentId.write's layout (cluster int, pageId int, then the string's vint
     * length and bytes) and orders by cluster first; clusters 3 and 5 give -2 without reading the
     * strings.
     */
    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
      int thisCluster = WritableComparator.readInt(b1, s1);
      int thatCluster = WritableComparator.readInt(b2, s2);
      int cmp = thisCluster - thatCluster;
      if (cmp != 0) {
        return cmp;
      } else {
        // skip cluster and pageId, then the vint length of the segment id
        s1 += 8;
        l1 -= 8;
        s2 += 8;
        l2 -= 8;
        // decodeVIntSize reads the length of the vint prefix from its first byte, so only the
        // string bytes are compared, byte by byte as unsigned values.
        int n1 = WritableUtils.decodeVIntSize(b1[s1]);
        int n2 = WritableUtils.decodeVIntSize(b2[s2]);
        return WritableComparator.compareBytes(b1, s1 + n1, l1 - n1, b2, s2
            + n2, l2 - n2);
      }
    }
  }

  /**
   * Identifies a page by segment id, cluster and page id; compareTo orders on the three fields in
   * that order, and equals follows compareTo.
   */
  public static class SegmentId implements WritableComparable<SegmentId> {
    String segmentId;

    int cluster;

    int pageId;

    public SegmentId duplicate() {
      SegmentId sid = new SegmentId();
      // Gives an independent object, while copy() only assigns the fields of an existing one.
      sid.segmentId = new String(this.segmentId);
      sid.cluster = this.cluster;
      sid.pageId = this.pageId;
      return sid;
    }

    public void copy(SegmentId sid) {
      this.segmentId = sid.segmentId;
      this.cluster = sid.cluster;
      this.pageId = sid.pageId;
    }

    public boolean isInSameCluster(SegmentId sid) {
      if (this.segmentId.equals(sid.segmentId) && this.cluster == sid.cluster) {
        return true;
      }
      return false;
    }

    public boolean isInSameSegment(SegmentId sid) {
      return this.segmentId.equals(sid.segmentId);
    }

    public void setSegmentId(String segmentId) {
      this.segmentId = segmentId;
    }

    public String getSegmentId() {
      return segmentId;
    }

    public void setClusterId(int cluster) {
      this.cluster = cluster;
    }

    public int getClusterId() {
      return cluster;
    }

    public void setPageId(int pageId) {
      this.pageId = pageId;
    }

    public int getPageId() {
      return pageId;
    }

    public void readFields(DataInput in) throws IOException {
      // The field order must match write(); ClusterGroupComparator's raw form reads these bytes by
      // position.
      cluster = in.readInt();
      pageId = in.readInt();
      segmentId = Text.readString(in);
    }

    public void write(DataOutput out) throws IOException {
      out.writeInt(cluster);
      out.writeInt(pageId);
      Text.writeString(out, segmentId);
    }

    @Override
    public int compareTo(SegmentId o) {
      // ("s1", 2, 7) compared with ("s1", 2, 9) gets past segment id and cluster and returns 7 - 9
      // = -2.
      int cmp = this.segmentId.compareTo(o.segmentId);
      if (cmp == 0) {
        cmp = cluster - o.cluster;
        if (cmp == 0) {
          return pageId - o.pageId;
        } else {
          return cmp;
        }
      } else {
        return cmp;
      }
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof SegmentId)) {
        return false;
      }
      if (this.compareTo((SegmentId) obj) == 0) {
        return true;
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      // From the segment id alone, so all clusters and pages of a segment meet in one reducer.
      return segmentId.hashCode();
    }
  }

  /**
   * Holds typed sort-key values plus cluster, segment id and position. It serializes as a key
   * count, each key's type ordinal byte followed by its value, then cluster, segment id and pos.
   */
  public static class SegmentIdWithKeys implements
      WritableComparable<SegmentIdWithKeys> {
    ClusterAccessor.DataType[] keyTypes;
    WritableComparable[] keys;

    int cluster;
    String segmentId;
    int pos;

    @SuppressWarnings("unchecked")
    public void readFields(DataInput in) throws IOException {
      // New arrays are built on every read, and each key's type comes from its ordinal byte, so
      // reader and writer need the same DataType enum order.
      int length = in.readInt();
      keys = new WritableComparable[length];
      keyTypes = new ClusterAccessor.DataType[length];
      for (int i = 0; i < length; i++) {
        keyTypes[i] = ClusterAccessor.DataType.values()[in.readByte()];
        keys[i] = ClusterAccessor.getWritable(keyTypes[i]);
        keys[i].readFields(in);
      }
      cluster = in.readInt();
      segmentId = Text.readString(in);
      pos = in.readInt();
    }

    public void write(DataOutput out) throws IOException {
      out.writeInt(keys.length);
      for (int i = 0; i < keys.length; i++) {
        out.writeByte(keyTypes[i].ordinal());
        keys[i].write(out);
      }
      out.writeInt(cluster);
      Text.writeString(out, segmentId);
      out.writeInt(pos);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public int compareTo(SegmentIdWithKeys others) {
      int cmp = 0;
      // Order is the keys in turn, then cluster, then segment id, then pos; the loop runs over
      // this object's key count.
      for (int i = 0; i < keys.length; i++) {
        cmp = keys[i].compareTo(others.keys[i]);
        if (cmp != 0) {
          return cmp;
        }
      }

      cmp = cluster - others.cluster;
      if (cmp != 0) {
        return cmp;
      }

      cmp = segmentId.compareTo(others.segmentId);
      if (cmp != 0) {
        return cmp;
      }

      return pos - others.pos;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof SegmentIdWithKeys)) {
        return false;
      }

      if (this.compareTo((SegmentIdWithKeys) obj) == 0) {
        return true;
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      // From the keys and cluster, the fields SortedClusterGroupComparator groups by.
      return 31 * Arrays.hashCode(keys) + cluster;
    }
  }

  /**
   * Groups on keys and cluster only, so records that differ only in segment id or pos go to one
   * group even though compareTo sorts them apart.
   */
  public static class SortedClusterGroupComparator implements
      RawComparator<SegmentIdWithKeys> {
    DataInputBuffer in1 = new DataInputBuffer();
    DataInputBuffer in2 = new DataInputBuffer();

    SegmentIdWithKeys sidWithKeys1 = new SegmentIdWithKeys();
    SegmentIdWithKeys sidWithKeys2 = new SegmentIdWithKeys();

    @Override
    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
      // Both sides are deserialized into two reused instances on every call, so each call
      // allocates new key arrays.
      in1.reset(b1, s1, l1);
      in2.reset(b2, s2, l2);

      try {
        sidWithKeys1.readFields(in1);
        sidWithKeys2.readFields(in2);
      } catch (IOException e) {
        e.printStackTrace();
      }

      return compare(sidWithKeys1, sidWithKeys2);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public int compare(SegmentIdWithKeys sid1, SegmentIdWithKeys sid2) {
      int cmp = 0;
      for (int i = 0; i < sid1.keys.length; i++) {
        cmp = sid1.keys[i].compareTo(sid2.keys[i]);
        if (cmp != 0) {
          return cmp;
        }
      }
      return sid1.cluster - sid2.cluster;
    }

  }
}
