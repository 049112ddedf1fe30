/*
 * Group-by aggregates (count, sum, average, minimum, maximum) are computed here over a per-group
 * accumulator, GroupByValue, which one AggFunction per aggregated column updates from input rows
 * or serialized records and merges with partial results. The static GroupByValue.evaluate writes
 * every function's state, in array order, into one shared buffer and returns a shared ValPair over
 * it, so each call overwrites the bytes the previous call returned. The static deserialize and
 * print read that state back in the same order, so they need the same function array, in the same
 * order, that produced the bytes.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.LazyObject;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;

public class Aggregations {
  public static enum AggregatorType {
    PIPELINED, HASH
  };

  public static enum AggFuncType {
    COUNT, SUM, MIN, MAX, AVG
  };

  /**
   * Maps each of the five function types to a new implementation. The default branch is reached by
   * none of the listed constants.
   */
  public static AggFunction createGroupByFunction(AggFuncType type) {
    switch (type) {
    case COUNT:
      return new CountFunc();
    case SUM:
      return new SumFunc();
    case MAX:
      return new MaxFunc();
    case MIN:
      return new MinFunc();
    case AVG:
      return new AvgFunc();
     default :
       assert(false);
       return null;
    }
  }

  public static enum GroupByType {
    NONE, GROUPBY_IN_SAMECLUSTER, GROUPBY_IN_OTHERCLUSTER
  };

  /**
   * In both update methods, count is how many times the input value is counted, so a
   * pre-aggregated record can stand for several rows. serialize, deserialize and
   * print(DataInputBuffer...) must read and write the same fields in the same order for a given
   * function.
   */
  public static interface AggFunction {
    public String toString(GroupByValue value);

    public void merge(GroupByValue oldValue, GroupByValue newValue);

    public void update(GroupByValue value, Row row, int col, int count);

    public void update(GroupByValue value, ValPair pair, ClusterAccessor ca,
        int col, int count);

    public void serialize(GroupByValue value, DataOutputBuffer out)
        throws IOException;

    void deserialize(GroupByValue value, DataInputBuffer in,
        ClusterAccessor ca, int col) throws IOException;

    public void print(DataInputBuffer buffer, PrintStream ps,
        ClusterAccessor ca, int col) throws IOException;

    public void print(GroupByValue value, PrintStream ps);

    public int compare(GroupByValue value1, GroupByValue value2);

    public AggFuncType getType();
  }

  /**
   * All functions share one field layout, but each uses only part of it: COUNT uses count, SUM
   * uses sum, AVG uses sum and count, MAX uses max, and MIN uses min.
   */
  public static class GroupByValue {
    public long count = 0;
    public double sum = 0;
    public LazyObject max = null;
    public LazyObject min = null;

    private AggFuncType func;
    /**
     * These are static, so the buffer and pair are shared by every instance and every evaluate
     * call.
     */
    static DataOutputBuffer outBuffer = new DataOutputBuffer();
    static ValPair vp = new ValPair();
    static {
      // The serialized state always starts at the beginning of outBuffer, so the offset is set
      // once and never changes.
      vp.offset = 0;
    }

    public GroupByValue(AggFuncType func_) {
      func = func_;
    }

    public AggFuncType getAggFunc() {
      return func;
    }

    /**
     * Boxes the result for the configured function. For AVG with sum 10.0 and count 4, this
     * returns 2.5. With count 0, it returns an Integer 0 rather than a Double.
     */
    public Object evaluate() {
      switch (func) {
      case COUNT:
        return count;
      case SUM:
        return sum;
      case AVG:
        if (count == 0)
          return 0;
        return sum / count;
      case MAX:
        return max;
      case MIN:
        return min;
      }
      return 0;
    }

    /**
     * Clears every field but keeps the function type, so the accumulator can be reused for another
     * group.
     */
    public void reset() {
      count = 0;
      sum = 0;
      min = null;
      max = null;
    }

    public static ValPair evaluate(GroupByValue values[], AggFunction funcs[])
        throws IOException {
      // Without this reset, the state of all earlier calls would stay in front of the new bytes.
      outBuffer.reset();
      for (int i = 0; i < values.length; ++i) {
        funcs[i].serialize(values[i], outBuffer);
      }
      // The backing array can be longer than what was written, so length, not data.length, marks
      // the valid bytes.
      vp.data = outBuffer.getData();
      vp.length = outBuffer.getLength();
      return vp;
    }

    public static void print(DataInputBuffer buffer, PrintStream ps,
        ClusterAccessor ca, AggFunction funcs[], int[] cols)
        throws IOException {
      for (int i = 0; i < funcs.length; ++i) {
        funcs[i].print(buffer, ps, ca, cols[i]);
      }
    }

    /**
     * Here len is an exclusive end index, not a count. With off 1 and len 3, only functions 1 and
     * 2 are read, and the buffer must already be positioned at function 1's state.
     */
    public static void deserialize(GroupByValue values[],
        DataInputBuffer buffer, ClusterAccessor ca, AggFunction funcs[],
        int[] cols, int off, int len) throws IOException {
      for (int i = off; i < len; ++i) {
        funcs[i].deserialize(values[i], buffer, ca, cols[i]);
      }
    }

    public static void deserialize(GroupByValue values[],
        DataInputBuffer buffer, ClusterAccessor ca, AggFunction funcs[],
        int[] cols) throws IOException {
      deserialize(values, buffer, ca, funcs, cols, 0, funcs.length);
    }
  }

  public static class CountFunc implements AggFunction {
    @Override
    public String toString(GroupByValue value) {
      return String.valueOf(value.count);
    }

    @Override
    public void merge(GroupByValue oldValue, GroupByValue newValue) {
      oldValue.count += newValue.count;
    }

    @Override
    public int compare(GroupByValue value1, GroupByValue value2) {
      // The sign of the count difference gives the order. For counts 5 and 3, this returns 2.
      return (int) (value1.count - value2.count);
    }

    @Override
    public void update(GroupByValue value, Row row, int col, int count) {
      // Counting needs no column value, so row and col are ignored and only the multiplicity is
      // added.
      value.count += count;
    }

    @Override
    public void update(GroupByValue value, ValPair pair, ClusterAccessor ca,
        int col, int count) {
      value.count += count;
    }

    @Override
    public AggFuncType getType() {
      return AggFuncType.COUNT;
    }

    @Override
    public void serialize(GroupByValue value, DataOutputBuffer out)
        throws IOException {
      out.writeLong(value.count);
    }

    @Override
    public void print(DataInputBuffer buffer, PrintStream ps,
        ClusterAccessor ca, int col) throws IOException {
      ps.print(buffer.readLong() + " ");
    }

    @Override
    public void print(GroupByValue value, PrintStream ps) {
      ps.print(value.count + " ");
    }

    @Override
    public void deserialize(GroupByValue value, DataInputBuffer in,
        ClusterAccessor ca, int col) throws IOException {
      value.count = in.readLong();
    }
  }

  public static class SumFunc implements AggFunction {
    @Override
    public String toString(GroupByValue value) {
      return String.valueOf(value.sum);
    }

    @Override
    public int compare(GroupByValue value1, GroupByValue value2) {
      double delta = value1.sum - value2.sum;
      // Sums within 1e-10 of each other compare as equal, which absorbs floating-point rounding.
      if (delta < 1e-10 && delta > -1e-10) {
        return 0;
      } else if (delta > 0) {
        return 1;
      } else {
        return -1;
      }
    }

    @Override
    public void update(GroupByValue value, Row row, int col, int count) {
      // The value is weighted by its multiplicity. A value of 2.5 with count 3 adds 7.5.
      value.sum += row.get(col).getValueAsDouble() * count;
    }

    @Override
    public void merge(GroupByValue oldValue, GroupByValue newValue) {
      oldValue.sum += newValue.sum;
    }

    @Override
    public void update(GroupByValue value, ValPair pair, ClusterAccessor ca,
        int col, int count) {
      // The pair must be decoded into the accessor before any column of it can be read.
      ca.deserialize(pair);
      value.sum += ca.getValueAsDouble(col) * count;
    }

    @Override
    public AggFuncType getType() {
      return AggFuncType.SUM;
    }

    @Override
    public void serialize(GroupByValue value, DataOutputBuffer out)
        throws IOException {
      out.writeDouble(value.sum);
    }

    @Override
    public void print(DataInputBuffer buffer, PrintStream ps,
        ClusterAccessor ca, int col) throws IOException {
      ps.print(buffer.readDouble() + " ");
    }

    @Override
    public void print(GroupByValue value, PrintStream ps) {
      ps.print(value.sum + " ");

    }

    @Override
    public void deserialize(GroupByValue value, DataInputBuffer in,
        ClusterAccessor ca, int col) throws IOException {
      value.sum = in.readDouble();
    }

  }

  public static class AvgFunc implements AggFunction {
    @Override
    public String toString(GroupByValue value) {
      if (value.count == 0)
        return "NAN";
      return String.valueOf(value.sum / value.count);
    }

    @Override
    public int compare(GroupByValue value1, GroupByValue value2) {
      double delta = value1.sum - value2.sum;
      if (delta < 1e-10 && delta > -1e-10) {
        // When the sums are equal within 1e-10, the group with the larger count comes first by
        // sign. Otherwise, only the sum decides the order.
        return (int) (value1.count - value2.count);
      } else {
        return delta > 0 ? 1 : -1;
      }
    }

    @Override
    public void update(GroupByValue value, Row row, int col, int count) {
      value.sum += row.get(col).getValueAsDouble() * count;
      value.count += count;
    }

    @Override
    public void merge(GroupByValue oldValue, GroupByValue newValue) {
      oldValue.sum += newValue.sum;
      oldValue.count += newValue.count;
    }

    @Override
    public void update(GroupByValue value, ValPair pair, ClusterAccessor ca,
        int col, int count) {
      ca.deserialize(pair);
      value.sum += ca.getValueAsDouble(col) * count;
      value.count += count;
    }

    @Override
    public AggFuncType getType() {
      return AggFuncType.AVG;
    }

    @Override
    public void serialize(GroupByValue value, DataOutputBuffer out)
        throws IOException {
      // Sum is written before count. deserialize and the buffer-based print read the fields back
      // in that order.
      out.writeDouble(value.sum);
      out.writeLong(value.count);
    }

    @Override
    public void print(DataInputBuffer buffer, PrintStream ps,
        ClusterAccessor ca, int col) throws IOException {
      // Prints the stored sum and count, not their quotient.
      ps.print(buffer.readDouble() + " " + buffer.readLong() + " ");
    }

    @Override
    public void print(GroupByValue value, PrintStream ps) {
      ps.print(value.sum + " " + value.count + " ");
    }

    @Override
    public void deserialize(GroupByValue value, DataInputBuffer in,
        ClusterAccessor ca, int col) throws IOException {
      value.sum = in.readDouble();
      value.count = in.readLong();
    }
  }

  public static class MaxFunc implements AggFunction {
    @Override
    public String toString(GroupByValue value) {
      if (value.max == null)
        return "null";
      return value.max.toString();
    }

    @Override
    public int compare(GroupByValue value1, GroupByValue value2) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void update(GroupByValue value, Row row, int col, int count) {
      throw new UnsupportedOperationException();
    }

    /**
     * The newValue.max field must already be set, because it is dereferenced in both branches.
     */
    @Override
    public void merge(GroupByValue oldValue, GroupByValue newValue) {
      if (oldValue.max == null) {
        // The first merge clones, so the accumulator never shares newValue's object and later
        // changes to one do not affect the other.
        oldValue.max = (LazyObject) newValue.max.clone();
      } else {
        // The stored maximum is replaced only when it compares lower than the incoming one. Ties
        // keep the old value.
        if (((WritableComparable) oldValue.max.getObject())
            .compareTo(newValue.max.getObject()) < 0) {
          oldValue.max.setObject(newValue.max.getPrimitiveObject());
        }
      }
    }

    @Override
    public void update(GroupByValue value, ValPair pair, ClusterAccessor ca,
        int col, int count) {
      // The record is decoded first, so the accessor's column objects reflect this pair.
      ca.deserialize(pair);
      if (value.max == null) {
        // Cloning gives the group its own copy instead of the accessor's object for this column.
        value.max = (LazyObject) ca.getLazyObject(col).clone();
      } else {
        // Replaces the stored maximum only when the new column value is strictly greater.
        if (ca.getWritableObject(col)
            .compareTo(value.max.getObject()) > 0) {
          value.max.setObject(ca.getLazyObject(col).getPrimitiveObject());
        }
      }
    }

    @Override
    public AggFuncType getType() {
      return AggFuncType.MAX;
    }

    /**
     * Writes only the maximum's Writable form, so max must be set before serializing.
     */
    @Override
    public void serialize(GroupByValue value, DataOutputBuffer out)
        throws IOException {
      ((Writable) value.max.getObject()).write(out);
    }

    @Override
    public void print(DataInputBuffer buffer, PrintStream ps,
        ClusterAccessor ca, int col) throws IOException {
      // The accessor's Writable for this column is reused as a scratch object to read the value
      // before printing it.
      ca.getWritableObject(col).readFields(buffer);
      ps.print(ca.getWritableObject(col) + " ");
    }

    @Override
    public void print(GroupByValue value, PrintStream ps) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void deserialize(GroupByValue value, DataInputBuffer in,
        ClusterAccessor ca, int col) throws IOException {
      // The value is read into the accessor's column object, and then either cloned into a new
      // maximum or copied into the existing one.
      ca.getWritableObject(col).readFields(in);
      if (value.max == null) {
        value.max = (LazyObject) ca.getLazyObject(col).clone();
      } else {
        value.max.setObject(ca.getValue(col));
      }
    }
  }

  public static class MinFunc implements AggFunction {
    @Override
    public String toString(GroupByValue value) {
      if (value.min == null)
        return "null";
      return value.min.toString();
    }

    @Override
    public int compare(GroupByValue value1, GroupByValue value2) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void update(GroupByValue value, Row row, int col, int count) {
      throw new UnsupportedOperationException();
    }

    /**
     * This mirrors the MAX merge with the comparison reversed, and newValue.min must be set.
     */
    @Override
    public void merge(GroupByValue oldValue, GroupByValue newValue) {
      if (oldValue.min == null) {
        oldValue.min = (LazyObject) newValue.min.clone();
      } else {
        // Replaces the stored minimum only when it compares higher than the incoming one.
        if (((WritableComparable) oldValue.min.getObject())
            .compareTo(newValue.min.getObject()) > 0) {
          oldValue.min.setObject(newValue.min.getPrimitiveObject());
        }
      }
    }

    @Override
    public void update(GroupByValue value, ValPair pair, ClusterAccessor ca,
        int col, int count) {
      ca.deserialize(pair);
      if (value.min == null) {
        value.min = (LazyObject) ca.getLazyObject(col).clone();
      } else {
        // Replaces the stored minimum only when the new column value is strictly smaller.
        if (ca.getWritableObject(col)
            .compareTo(value.min.getObject()) < 0) {
          value.min.setObject(ca.getLazyObject(col).getPrimitiveObject());
        }
      }
    }

    @Override
    public AggFuncType getType() {
      return AggFuncType.MIN;
    }

    /**
     * The min field must be non-null, because its Writable is written directly.
     */
    @Override
    public void serialize(GroupByValue value, DataOutputBuffer out)
        throws IOException {
      ((Writable) value.min.getObject()).write(out);
    }

    @Override
    public void print(DataInputBuffer buffer, PrintStream ps,
        ClusterAccessor ca, int col) throws IOException {
      // As in the MAX version, the accessor's column object serves as the read target before
      // printing.
      ca.getWritableObject(col).readFields(buffer);
      ps.print(ca.getWritableObject(col) + " ");
    }

    @Override
    public void print(GroupByValue value, PrintStream ps) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void deserialize(GroupByValue value, DataInputBuffer in,
        ClusterAccessor ca, int col) throws IOException {
      // Reads into the accessor's column object first, then clones or copies that value into the
      // group's minimum.
      ca.getWritableObject(col).readFields(in);
      if (value.min == null) {
        value.min = (LazyObject) ca.getLazyObject(col).clone();
      } else {
        value.min.setObject(ca.getValue(col));
      }
    }
  }

  /**
   * Uses the same mapping as createGroupByFunction, but an unknown type raises an exception
   * instead of returning null.
   */
  public static AggFunction getFunction(AggFuncType func) {
    switch (func) {
    case COUNT:
      return new CountFunc();
    case SUM:
      return new SumFunc();
    case MIN:
      return new MinFunc();
    case MAX:
      return new MaxFunc();
    case AVG:
      return new AvgFunc();
    default:
      throw new UnsupportedOperationException();
    }
  }
}
