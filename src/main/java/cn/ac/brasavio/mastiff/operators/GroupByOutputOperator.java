/*
 * Turns one serialized group-by record into a UTF-8 text line: the key fields, each followed by a
 * space, then a tab, then the aggregate results, each followed by a space, then a newline.
 * setKeyProjection and setAggFunctions must run before process, and setDateFormatter as well when
 * any projected column has DATE type. process reuses one input buffer, key row and accumulator
 * array for every record.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.LazyObject;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.operators.Aggregations.AggFuncType;
import cn.ac.brasavio.mastiff.operators.Aggregations.AggFunction;
import cn.ac.brasavio.mastiff.operators.Aggregations.GroupByValue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DataInputBuffer;

public class GroupByOutputOperator {

  ClusterAccessor keyCA;
  int keyProjs[];
  DataType[] keyOriginalTypes;
  Row keyRow;

  ClusterAccessor valueCA;
  AggFunction[] aggFuncs;
  int[] valProjs;
  DataType[] aggOriginalTypes;
  GroupByValue[] aggValues;

  /**
   * Set only by setDateFormatter; date is one mutable instance reused for every formatted value.
   */
  SimpleDateFormat formatter;
  Date date;

  DataInputBuffer inBuf = new DataInputBuffer(); 


  static final String utf8 = "UTF-8";
  static byte[] emptyStr;
  static byte[] sepStr;
  static byte[] newlineStr;
  static {
    try {
      emptyStr = "".getBytes(utf8);
      sepStr = "\t".getBytes(utf8);
      newlineStr = "\n".getBytes(utf8);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  public void setKeyProjection(ClusterAccessor ca, int[] keyCols) {
    setKeyProjection(ca, keyCols, null, null);
  }

  /**
   * Key row types are taken from the projected columns of ca and, when an evaluator is given,
   * replaced by the types it maps them to; with ca null the key is written as empty text.
   */
  public void setKeyProjection(ClusterAccessor ca, int[] keyCols, 
      DataType[] originalTypes, ExpressionEvaluator keyEvaluator) {
    keyCA = ca;
    keyProjs = keyCols;
    keyOriginalTypes = originalTypes;

    if (keyCA != null) {
      List<DataType> keyProjTypes = new ArrayList<DataType>(keyProjs.length);
      for (int col : keyProjs) {
        keyProjTypes.add(keyCA.getColumns().get(col));
      }

      if (keyEvaluator != null) {
        keyProjTypes = keyEvaluator.transfer(keyProjTypes);
      }

      keyRow = new Row(keyProjTypes);
    }
  }

  public void setAggFunctions(ClusterAccessor ca, int[] valProjs, AggFunction[] aggFuncs) {
    setAggFunctions(ca, valProjs, null, aggFuncs);
  }

  public void setAggFunctions(ClusterAccessor ca, int[] valProjs, 
      DataType[] originalTypes, AggFunction[] aggFuncs) {
    valueCA = ca;
    this.valProjs = valProjs;
    this.aggFuncs = aggFuncs;
    aggOriginalTypes = originalTypes;

    // One accumulator per projected value column, reset once here and again after each record is
    // written.
    aggValues = new GroupByValue[valProjs.length];

    for (int i = 0; i < aggValues.length; i++) {
      aggValues[i] = new GroupByValue(aggFuncs[i].getType());
      aggValues[i].reset();
    }
  }

  public void setDateFormatter(SimpleDateFormat format) {
    formatter = format;
    date = new Date();
  }

  public void process(MastiffKey key, BytesWritable value, FSDataOutputStream fout)
      throws IOException {

    if (keyCA != null) {
      inBuf.reset(key.getBytes(), 0, key.getLength());
      keyRow.readFields(inBuf);

      StringBuilder sb = new StringBuilder();
      int i = 0;
      // keyOriginalTypes is indexed by the source column keyProjs[i], while i counts output
      // fields.
      for (LazyObject lo : keyRow) {
        if (keyOriginalTypes != null &&
            (keyOriginalTypes[keyProjs[i]] == DataType.DATE)) {
          // Stored values are seconds and Date wants milliseconds, so 86400 becomes 86,400,000
          // before formatting.
          date.setTime(((Long) lo.getPrimitiveObject()) * 1000);
          sb.append(formatter.format(date)).append(' ');
        } else {
          sb.append(lo.getObject()).append(' ');
        }
        i++;
      }
      fout.write(sb.toString().getBytes(utf8));
    } else {
      fout.write(emptyStr);
    }

    fout.write(sepStr);

    inBuf.reset(value.getBytes(), 0, value.getLength());
    GroupByValue.deserialize(aggValues, inBuf, valueCA, aggFuncs, valProjs);
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < aggValues.length; i++) {
      if (aggFuncs[i].getType() == AggFuncType.MAX || aggFuncs[i].getType() == AggFuncType.MIN) {
        // Like keyOriginalTypes, this array is indexed by column number, not output position.
        if (aggOriginalTypes != null &&
            aggOriginalTypes[valProjs[i]] == DataType.DATE) {
          long time = Long.valueOf(aggFuncs[i].toString(aggValues[i]));
          date.setTime(time * 1000);
          sb.append(formatter.format(date)).append(' ');
        } else {
          sb.append(aggFuncs[i].toString(aggValues[i])).append(' ');
        }
      } else {
        sb.append(aggFuncs[i].toString(aggValues[i])).append(' ');
      }
      // Clears the accumulator so the next record's deserialize starts from an empty value.
      aggValues[i].reset();
    }
    fout.write(sb.toString().getBytes(utf8));
    fout.write(newlineStr);
  }
}
