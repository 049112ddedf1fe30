/*
 * Holds one grouping setup, identified by a tag byte, and turns rows into group keys and
 * aggregation values. The constructor derives whether a distinct column is set and whether it is
 * the only work, meaning there are no aggregation functions. initialize() must run before
 * getKeyDataTypes() returns anything but null. Key lists hold the tag, then the key columns, then
 * the distinct column when aggregations exist. Aggregation arrays from newAggregations are updated
 * row by row, and equalsToCurrentKeys tells whether a row still belongs to the group held in
 * curKeys.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.io.IOException;
import java.util.ArrayList;

public class MapHandler {
  /**
   * Nothing in this class assigns it; equalsToCurrentKeys returns false while it is null.
   */
  ArrayList<Object> curKeys; //tag at index 0, followed by the keys
  Aggregations.GroupByValue[] aggregations;

  /**
   * the row's data type
   */
  final ClusterAccessor.DataType[] rowTypes;

  /**
   * key columns 
   */
  final int[] keyCols;

  /**
   * distinct key col
   */
  final int distinctKey;

  /**
   * aggregation columns
   */
  final int[] aggCols;

  /**
   * aggregation functions
   */
  final Aggregations.AggFunction[] aggFuncs;


  /**
   * key type
   */
  ClusterAccessor.DataType[] keyTypes;

  final byte tag;

  /**
   * True when there are no aggregation functions; the constructor then requires a distinct column.
   */
  final boolean isJustDistinct;
  /**
   * A negative distinctKey means there is no distinct column.
   */
  final boolean isDistinct;

  public MapHandler(byte tag,
                    ClusterAccessor.DataType[] rowTypes,
                    int[] keyCols,
                    int distinctKey,
                    int[] aggCols,
                    Aggregations.AggFunction[] aggFuncs) throws IOException{
    this.tag = tag;
    this.rowTypes = rowTypes;
    this.keyCols = keyCols;
    this.distinctKey = distinctKey;
    this.aggCols = aggCols;
    this.aggFuncs = aggFuncs;
    isJustDistinct = this.aggFuncs.length == 0;
    isDistinct = this.distinctKey >= 0;

    if (this.isJustDistinct && !this.isDistinct) {
      throw new IOException("No Aggregation Function is defined in a distinct handler.");
    }

  }

  public void initialize() {
    // The distinct column joins the key types only when aggregations exist. Example: keyCols
    // {2,5}, distinctKey 7 and one aggregation give the types of columns 2, 5 and 7; with no
    // aggregation, only 2 and 5.
    int sizeTypes = keyCols.length + (isDistinct ? (isJustDistinct ? 0 : 1) : 0);

    keyTypes = new ClusterAccessor.DataType[sizeTypes];
    for (int i = 0; i < keyCols.length; i++) {
      keyTypes[i] = rowTypes[keyCols[i]];
    }

    if (isDistinct && !isJustDistinct)
      keyTypes[keyCols.length] = rowTypes[distinctKey];

  }

  /**
   * return the key data types
   */
  public ClusterAccessor.DataType[] getKeyDataTypes() {
    return keyTypes;
  }

  public ClusterAccessor.DataType getDistinctKeyType() {
    if (isDistinct)
      return rowTypes[distinctKey];
    else
      return null;
  }

  /**
   * return the aggfuncs
   */
  public Aggregations.AggFunction[] getAggFuncs() {
    return aggFuncs;
  }

  public Object getDistinctObject(Row row) {
    if (isDistinct)
      return row.getValue(distinctKey);
    else
      return null;
  }

  public ArrayList<Object> getKeyObjects(Row row) {
    // Capacity covers the tag and a possible distinct value. Example: tag 1, keyCols {2,5},
    // distinctKey 7 and aggregations give [1, v2, v5, v7].
    ArrayList<Object> keyObjects = new ArrayList<Object>(keyCols.length + 2);
    keyObjects.add(tag);
    for (int i = 0; i < keyCols.length; i++) {
      keyObjects.add(row.getValue(keyCols[i]));
    }
    if (isDistinct && !isJustDistinct)
      keyObjects.add(row.getValue(distinctKey));

    return keyObjects;
  }

  /**
   * The row is not read; each value is built only from its function's type.
   */
  public Aggregations.GroupByValue[] newAggregations(Row row) {
    Aggregations.GroupByValue[] values = new Aggregations.GroupByValue[aggFuncs.length];

    for (int i = 0; i < aggFuncs.length; i++) {
      values[i] = new Aggregations.GroupByValue(aggFuncs[i].getType());
    }
    return values;
  }

  /**
   * aggCols must be at least as long as aggFuncs, since index i pairs function i with column
   * aggCols[i].
   */
  public void updateAggregations(Aggregations.GroupByValue[] aggs, Row row) {
    for (int i = 0; i < aggFuncs.length; i++) {
      aggFuncs[i].update(aggs[i], row, aggCols[i], 1);
    }
  }

  public void printAggregations(Aggregations.GroupByValue[] aggs) {
    for (int i = 0; i < aggFuncs.length; i++) {
      aggFuncs[i].print(aggs[i], System.out);
    }
  }

  /**
   * For each key, two nulls count as equal, a single null as unequal, and otherwise equals()
   * decides; the first mismatch returns false.
   */
  public boolean equalsToCurrentKeys(Row row) {
    if (curKeys == null || row == null)
      return false;

    boolean success = true;
    for (int i = 0; i < keyCols.length; i++) {
      Object o = curKeys.get(i + 1); //skip tag
      Object ro = row.getValue(keyCols[i]);

      if (o == null && ro == null) {
        continue;
      } else if (o == null && ro != null) {
        return false;
      } else if (o != null && ro == null){
        return false;
      }

      success = o.equals(ro);
      if (!success)
        return false;
    }

    // The distinct value is read from slot keyCols.length+1 of curKeys, right after the keys; its
    // result alone decides the return, since a key mismatch has already returned.
    if (isDistinct) {

      Object o = curKeys.get(keyCols.length + 1); //skip tag
      Object ro = row.getValue(distinctKey);

      if (o == null && ro == null) {
        success = true;
      } else if (o == null && ro != null) {
        success = false;

      } else if (o != null && ro == null){
        success = false;

      }else {
        success = o.equals(ro);
      }
    }

    return success;
  }

  public void resetAggregations(Aggregations.GroupByValue[] values) {
    for (Aggregations.GroupByValue agg : values) {
      agg.reset();
    }
  }

  public byte getTag() {
    return this.tag;
  }

  public boolean isJustDistinct() {
    return isJustDistinct;
  }

  public boolean isDistinct() {
    return isDistinct;
  }
}
