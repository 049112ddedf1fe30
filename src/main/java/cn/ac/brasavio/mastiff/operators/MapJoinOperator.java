package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce.JoinDesc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map-side inner join. The rows of each small table are held in a hash table by join key; each
 * big-table row is joined with the rows stored under its key in every small table. Key and value
 * columns of table t are tableKVProjs[t][0] and [1] of its materialized row; value column j of
 * table t goes to output column joinedMapping[t][j].
 */
public class MapJoinOperator {
  /** Row types by metadata tag: KEY_TAG for join keys, the table tag for its values. */
  private static Map<Integer, MapJoinObjCtx> mapMetadata = new HashMap<Integer, MapJoinObjCtx>();

  public static Map<Integer, MapJoinObjCtx> getMapMetadata() {
    return mapMetadata;
  }

  public static class MapJoinObjCtx {
    List<DataType> types;

    public MapJoinObjCtx(List<DataType> types) {
      this.types = types;
    }

    public List<DataType> getTypes() {
      return types;
    }
  }

  static final int KEY_TAG = -1;

  JoinDesc desc;
  List<DataType>[] keyTypes;
  List<DataType>[] valueTypes;
  List<DataType> outputSchema;
  HashMap<MapJoinObjectKey, MapJoinObjectValue>[] hashTables;
  /** Rows of each table under the current key; the big table's holds its current value only. */
  List<Row>[] joinedRows;
  MapJoinObjectKey probeKey;
  Row bigValue;
  Row outputRow;
  FileSinkOperator sinkOp;

  /**
   * tableTypes.get(t) is the materialized row schema of table t.
   */
  @SuppressWarnings("unchecked")
  public MapJoinOperator(JoinDesc desc, List<List<DataType>> tableTypes) {
    this.desc = desc;
    int numTables = tableTypes.size();
    keyTypes = new List[numTables];
    valueTypes = new List[numTables];
    hashTables = new HashMap[numTables];
    joinedRows = new List[numTables];
    int width = 0;
    for (int[] mapping : desc.joinedMapping) {
      for (int col : mapping) {
        width = Math.max(width, col + 1);
      }
    }
    DataType[] outputTypes = new DataType[width];
    for (int t = 0; t < numTables; t++) {
      keyTypes[t] = new ArrayList<DataType>();
      for (int col : desc.tableKVProjs[t][0]) {
        keyTypes[t].add(tableTypes.get(t).get(col));
      }
      valueTypes[t] = new ArrayList<DataType>();
      for (int j = 0; j < desc.tableKVProjs[t][1].length; j++) {
        valueTypes[t].add(tableTypes.get(t).get(desc.tableKVProjs[t][1][j]));
        outputTypes[desc.joinedMapping[t][j]] = valueTypes[t].get(j);
      }
      mapMetadata.put(t, new MapJoinObjCtx(valueTypes[t]));
    }
    mapMetadata.put(KEY_TAG, new MapJoinObjCtx(keyTypes[desc.bigTableTag]));
    outputSchema = Arrays.asList(outputTypes);
    outputRow = new Row(outputSchema);
    probeKey = new MapJoinObjectKey(KEY_TAG, new Row(keyTypes[desc.bigTableTag]));
    bigValue = new Row(valueTypes[desc.bigTableTag]);
    joinedRows[desc.bigTableTag] = Arrays.asList(bigValue);
  }

  /**
   * Reads every row of small table tag into its hash table.
   */
  public void load(int tag, MultiSegmentMaterializer table)
      throws IOException, OperationException {
    HashMap<MapJoinObjectKey, MapJoinObjectValue> ht =
        new HashMap<MapJoinObjectKey, MapJoinObjectValue>();
    Row row = new Row(table.getOutputSchema());
    while (table.next(row)) {
      Row key = new Row(keyTypes[tag]);
      Row value = new Row(valueTypes[tag]);
      row.splitRow(key, desc.tableKVProjs[tag][0], value, desc.tableKVProjs[tag][1]);
      MapJoinObjectKey k = new MapJoinObjectKey(KEY_TAG, key);
      MapJoinObjectValue v = ht.get(k);
      if (v == null) {
        v = new MapJoinObjectValue(tag, new ArrayList<Row>());
        ht.put(k, v);
      }
      v.getObj().add(value);
    }
    hashTables[tag] = ht;
  }

  /**
   * Joins one big-table row; nothing is sunk when a small table has no row under its key.
   */
  public void process(Row row) throws IOException {
    row.splitRow(probeKey.getObj(), desc.tableKVProjs[desc.bigTableTag][0], bigValue,
        desc.tableKVProjs[desc.bigTableTag][1]);
    for (byte tag : desc.orders) {
      if (tag != desc.bigTableTag) {
        MapJoinObjectValue v = hashTables[tag].get(probeKey);
        if (v == null) {
          return;
        }
        joinedRows[tag] = v.getObj();
      }
    }
    genObject(0);
  }

  /**
   * Sets the values of each row of table orders[i] in turn and goes on with the next table; the
   * cross product of all tables' rows is sunk, e.g. 2 rows by 3 rows give 6.
   */
  private void genObject(int i) throws IOException {
    if (i == desc.orders.length) {
      sinkOp.sink(outputRow);
      return;
    }
    byte tag = desc.orders[i];
    for (Row value : joinedRows[tag]) {
      for (int j = 0; j < value.size(); j++) {
        outputRow.setValue(desc.joinedMapping[tag][j], value.getValue(j));
      }
      genObject(i + 1);
    }
  }

  public void close() throws IOException {
    sinkOp.close();
  }
}
