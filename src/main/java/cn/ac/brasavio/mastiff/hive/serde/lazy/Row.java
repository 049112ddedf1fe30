/*
 * Holds one record as a list of lazy column objects, one per declared type, and makes it a Hadoop
 * writable key. write and readFields stream each column's writable in list order, so reader and
 * writer need the same column types. Values move between rows as boxed primitives through
 * setObject. This lets duplicate, copy, subRow and splitRow fill target rows, which must already
 * hold matching column types at those positions. Comparisons and min/max tracking go column by
 * column through each writable's compareTo.
 */
package cn.ac.brasavio.mastiff.hive.serde.lazy;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;

public class Row extends
    ArrayList<LazyObject> implements
    WritableComparable<Row> {
  private static final long serialVersionUID = 6667896869589015149L;
  private List<ClusterAccessor.DataType> cols;

  public Row(List<ClusterAccessor.DataType> colTypes) {
    cols = colTypes;
    for (int i = 0; i < cols.size(); i++) {
      add(LazyFactory.createLazyObject(cols.get(i)));
    }
  }

  /**
   * Builds fresh columns from the same type list, then copies the values, so the new row shares
   * the type list but no column objects.
   */
  public Row duplicate() {
    Row row = new Row(this.cols);
    for (int i = 0; i < cols.size(); i++) {
      row.setValue(i, get(i).getPrimitiveObject());
    }
    return row;
  }

  public void copy(Row other) {
    for (int i = 0; i < cols.size(); i++) {
      setValue(i, other.get(i).getPrimitiveObject());
    }
  }

  public void print(PrintStream ps, int[] cols) {
    for (int col : cols) {
      ps.print(get(col).getObject() + " ");
    }
    ps.println();
  }

  public void print(PrintStream ps) {
    for (int i = 0; i < size(); i++) {
      ps.print(get(i).getObject() + " ");
    }
    ps.println();
  }

  public void setValue(int idx, Object value) {
    get(idx).setObject(value);
  }

  public Object getValue(int idx) {
    return get(idx).getPrimitiveObject();
  }

  public void parseValue(int idx, String value) {
    get(idx).parseValue(value);
  }

  /**
   * Compares only the listed columns, in the given order, and returns the first nonzero result;
   * e.g. cols {2, 0} orders by column 2 and breaks ties on column 0.
   */
  public static int compare(Row r1, Row r2, int[] cols) {
    int cmp = 0;
    for (int col : cols) {
      cmp = ((Comparable) r1.get(col).getObject()).compareTo(r2.get(col).getObject());
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }

  /**
   * Target column i receives source column cols[i], so subRow needs at least cols.length columns
   * of matching types.
   */
  public void subRow(Row subRow, int[] cols) {
    int i = 0;
    for (int col : cols) {
      subRow.get(i).setObject(get(col).getPrimitiveObject());
      i++;
    }
  }

  public void splitRow(Row key, int[] keyCols, Row value, int[] valCols) {
    int i = 0;
    for (int col : keyCols) {
      key.get(i).setObject(get(col).getPrimitiveObject());
      i++;
    }

    i = 0;
    for (int col : valCols) {
      value.get(i).setObject(get(col).getPrimitiveObject());
      i++;
    }
  }

  /**
   * Only one bound is updated per column: a value above max is never checked against min.
   */
  public void compareAndSetMaxMin(Row max, Row min) {
    for (int i = 0; i < cols.size(); i++) {
      Comparable cp = (Comparable) get(i).getObject();
      if (cp.compareTo(max.get(i).getObject()) > 0) {
        max.get(i).setObject(get(i).getPrimitiveObject());
      } else if (cp.compareTo(min.get(i).getObject()) < 0) {
        min.get(i).setObject(get(i).getPrimitiveObject());
      }
    }
  }

  /**
   * Merges the bounds of another pair of rows. Unlike above, max and min are checked separately,
   * since the other pair can both raise max and lower min.
   */
  public static void updateMaxMins(Row oldMax, Row oldMin, Row newMax, Row newMin) {
    int size = oldMax.size();
    for (int i = 0; i < size; i++) {
      Comparable maxCp = (Comparable) newMax.get(i).getObject();
      if (maxCp.compareTo(oldMax.get(i).getObject()) > 0) {
        oldMax.get(i).setObject(newMax.get(i).getPrimitiveObject());
      }
      Comparable minCp = (Comparable) newMin.get(i).getObject();
      if (minCp.compareTo(oldMin.get(i).getObject()) < 0) {
        oldMin.get(i).setObject(newMin.get(i).getPrimitiveObject());
      }
    }
  }

  @Override
  public int compareTo(Row other) {
    int cmp = 0;
    for (int i = 0; i < cols.size(); i++) {
      cmp = ((Comparable) get(i).getObject()).compareTo(other.get(i).getObject());
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    for (LazyObject lo : this) {
      ((Writable) lo.getObject()).readFields(in);
    }
  }

  @Override
  public void write(DataOutput out) throws IOException {
    for (LazyObject lo : this) {
      ((Writable) lo.getObject()).write(out);
    }

  }


  /**
   * Folds column hashes as List.hashCode does, but starting from 0; e.g. column hashes 2 and 5
   * give 31*2+5 = 67.
   */
  @Override
  public int hashCode() {
    int myHashCode = 0;
    for (LazyObject lo : this) {
      myHashCode = 31 * myHashCode + lo.getObject().hashCode();
    }
    return myHashCode;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (LazyObject lo : this) {
      sb.append(lo.getObject()).append(' ');
    }

    // Removes the trailing space left by the loop; an empty row yields an empty string.
    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
    }

    return sb.toString();
  }
}
