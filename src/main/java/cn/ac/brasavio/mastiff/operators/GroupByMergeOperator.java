package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.LazyObject;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.operators.Aggregations.AggFuncType;
import cn.ac.brasavio.mastiff.operators.Aggregations.AggFunction;
import cn.ac.brasavio.mastiff.operators.Aggregations.GroupByValue;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.Text;

/**
 * merge group by aggregation values by key
 *
 */
public class GroupByMergeOperator {
  ClusterAccessor keyCA;
  int[] keyProjs; // Row projections
  DataType[] keyOriginalTypes;
  Row keyRow;

  ClusterAccessor valueCA;
  AggFunction[] aggFuncs;
  int[] valProjs;
  DataType[] aggOriginalTypes;
  GroupByValue[] aggValues;

  /**
   * Scratch holders for one deserialized value, which is then merged into aggValues.
   */
  GroupByValue[] backupValues;

  SimpleDateFormat formatter;
  Date date;

  Text outputKey = new Text();
  Text outputValue = new Text();
  DataInputBuffer inBuf = new DataInputBuffer();

  public void setKeyProjection(ClusterAccessor ca, int[] keyCols) {
    setKeyProjection(ca, keyCols, null, null);
  }

  /**
   * if key contains all the columns sent to ExprEvaluator, then no need to
   * merge group by key
   * 
   * @param ca
   *          ClusterAccessor that defines key column types
   * @param keyCols
   *          key columns in ca
   * @param originalTypes
   *          the original key types(e.g., Date was converted to Long)
   * @param keyEvaluator
   *          key ExpressionEvaluator
   */
  public void setKeyProjection(ClusterAccessor ca, int[] keyCols, DataType[] originalTypes, ExpressionEvaluator keyEvaluator) {
    this.keyCA = ca;
    this.keyProjs = keyCols;
    this.keyOriginalTypes = originalTypes;

    // A null accessor means there is no group-by key, and process outputs an empty key.
    if (keyCA != null) { // there is group by key
      List<DataType> keyProjTypes = new ArrayList<DataType>(keyProjs.length);
      for (int col : keyProjs)
        keyProjTypes.add(keyCA.getColumns().get(col));

      // The evaluator may change the column types, so keyRow must be built from the transferred
      // types.
      if (keyEvaluator != null)
        keyProjTypes = keyEvaluator.transfer(keyProjTypes);

      keyRow = new Row(keyProjTypes);
    }
  }

  /**
   * if value does not contains aggregation columns sent to value evaluator,
   * then no need to setValueAggFuncs.
   * 
   * @param ca
   *          ClusterAccessor that defines value column types
   * @param valProjs
   *          aggregation columns in ca
   * @param aggFuncs
   *          aggregation functions
   */
  public void setAggFunctions(ClusterAccessor ca, int[] valProjs, AggFunction[] aggFuncs) {
    setAggFunctions(ca, valProjs, null, aggFuncs);
  }

  public void setAggFunctions(ClusterAccessor ca, int[] valProjs, DataType[] aggOriginalTypes, AggFunction[] aggFuncs) {
    this.valueCA = ca;
    this.valProjs = valProjs;
    this.aggFuncs = aggFuncs;
    this.aggOriginalTypes = aggOriginalTypes;

    // One accumulator per projected column. aggFuncs must have at least valProjs.length entries.
    aggValues = new GroupByValue[valProjs.length];
    backupValues = new GroupByValue[valProjs.length];
    for (int i = 0; i < aggValues.length; ++i) {
      aggValues[i] = new GroupByValue(aggFuncs[i].getType());
      backupValues[i] = new GroupByValue(aggFuncs[i].getType());
      aggValues[i].reset();
      backupValues[i].reset();
    }
  }

  /**
   * Must be called before process whenever any original type is DATE, or formatter and date are
   * still null.
   */
  public void setDateFormatter(SimpleDateFormat format) {
    formatter = format;
    date = new Date();
  }

  public void process(MastiffKey key, Iterator<BytesWritable> values) throws IOException {
    if (keyCA != null) {
      // LazyObject is used to convert bytes into key Object.
      inBuf.reset(key.getBytes(), 0, key.getLength());
      keyRow.readFields(inBuf);
      
      StringBuilder sb = new StringBuilder();
      int i = 0;
      for (LazyObject lo : keyRow) {
        // keyOriginalTypes is indexed by the source column keyProjs[i]. DATE values are stored as
        // seconds and Date takes milliseconds, so 86400 becomes 86400000 ms.
        if (keyOriginalTypes != null && keyOriginalTypes[keyProjs[i]] == DataType.DATE) {
          date.setTime((Long) lo.getPrimitiveObject() * 1000L);
          sb.append(formatter.format(date)).append(' ');
        } else {
          sb.append(lo.getObject()).append(' ');
        }
        ++i;
      }
      // Each field is followed by a space, e.g. "a 3 ".
      outputKey.set(sb.toString());
    } else {
      outputKey.set("");
    }

    while (values.hasNext()) {
      BytesWritable value = values.next();
      inBuf.reset(value.getBytes(), 0, value.getLength());
      // extract clusterValues according to valProjs
      GroupByValue.deserialize(backupValues, inBuf, valueCA, aggFuncs, valProjs);
      inBuf.reset(value.getBytes(), 0, value.getLength());
      for (int i=0; i<aggValues.length; ++i) {
        // merge value with the current results
        aggFuncs[i].merge(aggValues[i], backupValues[i]);
      }
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < aggValues.length; ++i) {
      // Only MAX and MIN are turned back into dates. Other functions print their value as is.
      if (aggFuncs[i].getType() == AggFuncType.MAX || aggFuncs[i].getType() == AggFuncType.MIN) {
        // Like keyOriginalTypes, aggOriginalTypes is indexed by the source column valProjs[i], not
        // by the aggregate's position.
        if (aggOriginalTypes != null && aggOriginalTypes[valProjs[i]] == DataType.DATE) {
          long time = Long.valueOf(aggFuncs[i].toString(aggValues[i]));
          date.setTime(time * 1000L);
          sb.append(formatter.format(date)).append(' ');
        } else {
          sb.append(aggFuncs[i].toString(aggValues[i])).append(' ');
        }
      } else {
        sb.append(aggFuncs[i].toString(aggValues[i])).append(' ');
      }
      
      // The accumulator is cleared once printed, so the next key starts from an empty aggregate.
      aggValues[i].reset();
    }
    outputValue.set(sb.toString());
  }

  public Text getKey() {
    return outputKey;
  }

  public Text getValue() {
    return outputValue;
  }
}
