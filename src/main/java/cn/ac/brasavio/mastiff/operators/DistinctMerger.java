/*
 * Merges partial aggregation results for several group-by key sets in a Hadoop reducer, where each
 * set is identified by a one-byte tag appended to the map output key. configure reads the input
 * schema, key and aggregate column layouts, distinct keys and aggregate functions from the job
 * configuration, then builds one ReduceHandler plus its deserializers and reusable buffers per
 * tag. Each reduce call strips the tag from the key, decodes the key row, folds every serialized
 * partial aggregate into that tag's running aggregates, and emits key and aggregates as
 * space-separated text. All per-tag arrays are indexed by the tag, so it must lie within the
 * number of key sets.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.operators.Aggregations.AggFunction;
import cn.ac.brasavio.mastiff.operators.Aggregations.GroupByValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.StringUtils;

public class DistinctMerger extends MapReduceBase implements
    Reducer<BytesWritable, BytesWritable, Text, Text> {
  static final Log LOG = LogFactory.getLog(DistinctMerger.class);

  transient int numHandlers;
  /**
   * One handler per group-by key set, indexed by the tag byte carried in each key.
   */
  transient ReduceHandler[] handlers;
  ClusterAccessor moRowCA;
  ClusterAccessor[] moKeyCAs;
  Row[] moKeyRows;
  ValPair[] moVps;
  ClusterAccessor[] moValueCAs;
  /**
   * Running merge results per tag, reset at the start of each reduce call.
   */
  GroupByValue[][] aggValues;
  /**
   * Scratch target that each incoming serialized value is decoded into before being merged into
   * aggValues.
   */
  GroupByValue[][] backupAggValues;
  DataInputBuffer inBuf = new DataInputBuffer();

  Text outKey = new Text();
  Text outValue = new Text();
  AggFunction[][] aggFuncs;

  /**
   * Captured on the first reduce call so dump can emit without the collector being passed down.
   */
  OutputCollector oc;

  @Override
  public void configure(JobConf job) {
    try {
      initialize(job);
    } catch (IOException e) {
      LOG.warn(StringUtils.stringifyException(e));
      // configure cannot throw checked exceptions, so the failure is rethrown unchecked to stop
      // the task.
      throw new RuntimeException(e);
    }
  }

  protected void initialize(Configuration conf) throws IOException {
    DataType[] inputSchema = MastiffMapReduce.getDataTypes(conf,
        "mastiff.input.key.schema");

    int[][] keyCols = MastiffMapReduce.getTwoDimensionsArray(conf,
        "mastiff.distinct.groupby.key.columns", "|", " ");
    int[][] aggCols = MastiffMapReduce.getTwoDimensionsArray(conf,
        "mastiff.distinct.groupby.agg.columns", "|", " ");
    int[] distinctKeys = MastiffMapReduce.getOneDimensionArray(conf,
        "mastiff.distinct.groupby.distinctkeys", "|");

    aggFuncs = MastiffMapReduce.getAggFunctions(conf,
        "mastiff.distinct.groupby.agg.funcs");

    // The number of "|"-separated key sets fixes the handler count; distinctKeys, aggCols and
    // aggFuncs need at least as many entries.
    handlers = new ReduceHandler[keyCols.length];
    numHandlers = handlers.length;

    moRowCA = new ClusterAccessor();
    moRowCA.init(Arrays.asList(inputSchema));
    moKeyCAs = new ClusterAccessor[numHandlers];
    moKeyRows = new Row[numHandlers];
    moValueCAs = new ClusterAccessor[numHandlers];
    aggValues = new GroupByValue[numHandlers][];
    backupAggValues = new GroupByValue[numHandlers][];
    moVps = new ValPair[numHandlers];

    // One handler per group-by key set
    for (int i = 0; i < numHandlers; i++) {
      handlers[i] = new ReduceHandler((byte) i, inputSchema, keyCols[i],
          distinctKeys[i], aggCols[i], aggFuncs[i]);
      handlers[i].initialize();

      List<DataType> keySchema = Arrays.asList(handlers[i].getKeyDataTypes());
      moKeyCAs[i] = new ClusterAccessor();
      moKeyCAs[i].init(keySchema);
      moKeyRows[i] = new Row(keySchema);
      moValueCAs[i] = new ClusterAccessor();
      moValueCAs[i].init(Arrays.asList(handlers[i].getAggDataTypes()));

      aggValues[i] = handlers[i].newAggregations(null);
      backupAggValues[i] = handlers[i].newAggregations(null);
      moVps[i] = new ValPair();
      // Uses the handler's functions from here on, so dump formats values with the same functions
      // that merged them.
      aggFuncs[i] = handlers[i].getAggFuncs();
    }
  }

  @Override
  public void reduce(BytesWritable key, Iterator<BytesWritable> values,
      OutputCollector<Text, Text> collector, Reporter reporter)
      throws IOException {

    if (oc == null) {
      oc = collector;
    }
    // Encode tag as the last byte of the rowkey
    int size = key.getLength() - 1;
    // For a key of length 9, bytes 0 to 7 are the serialized key row and byte 8 is the tag.
    byte tag = key.getBytes()[size];

    // Views the key's backing array without copying; the length comes from getLength because
    // getBytes can be longer than the valid data.
    moVps[tag].data = key.getBytes();
    moVps[tag].offset = 0;
    moVps[tag].length = key.getLength() - 1;
    moKeyCAs[tag].deserialize(moVps[tag], moKeyRows[tag]);

    processMergeAggr(moKeyRows[tag], values, tag);
  }

  private void processMergeAggr(Row row, Iterator<BytesWritable> values,
      byte tag) throws IOException {
    ReduceHandler handler = handlers[tag];
    ArrayList<Object> keys = handler.getKeyObjects(row);

    // Clears the previous group's totals, which would otherwise be carried into this key.
    handler.resetAggregations(aggValues[tag]);
    while (values.hasNext()) {
      BytesWritable value = values.next();
      inBuf.reset(value.getBytes(), 0, value.getLength());
      // Overwrites backupAggValues with one mapper's partial results, decoded using the input-row
      // accessor and the handler's aggregate columns.
      GroupByValue.deserialize(backupAggValues[tag], inBuf, moRowCA,
          handler.getAggFuncs(), handler.getAggCols(), 0,
          handler.getAggFuncs().length);
      handler.mergeAggregations(aggValues[tag], backupAggValues[tag]);
    }

    dump(tag, keys, aggValues[tag]);
  }

  private void dump(int h, ArrayList<Object> key, GroupByValue[] values)
      throws IOException {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < key.size(); i++) {
      sb.append(key.get(i)).append(' ');
    }
    // Drops the trailing separator, so keys "a" and "b" become "a b".
    sb.deleteCharAt(sb.length() - 1);
    outKey.set(sb.toString());
    sb = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      sb.append(aggFuncs[h][i].toString(values[i])).append(' ');
    }
    sb.deleteCharAt(sb.length() - 1);
    outValue.set(sb.toString());
    // outKey and outValue are reused for every call and refilled before each collect.
    oc.collect(outKey, outValue);
  }
}
