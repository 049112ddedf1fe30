/*
 * Describes how a row of typed columns is packed into one byte record, then decodes, compares,
 * projects and re-encodes such records through one lazy object per column. init must run first. It
 * sorts column indices into groups by width and assigns offsets in this order: 8-, 4- and 2-byte
 * values, one 2-byte end-offset slot per string column, 1-byte values, then the string bytes.
 * deserialize, reset and projectionTo point those objects at a ValPair record. serialize and
 * writeCluster walk the same groups in the same order, so the bytes they emit match the offsets
 * init assigned.
 */
package cn.ac.brasavio.mastiff.hive.serde.lazy;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.io.ShortWritable;

import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.ByteWritable;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;

public class ClusterAccessor {
  
  /**
   * Column types a layout can hold; getDataLen gives DATE -1 and both getWritable overloads return
   * null for it.
   */
  public enum DataType {
    BOOLEAN, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, STRING, DATE
  };
  
  private List<DataType> cols;
  /**
   * Column indices grouped by layout class: 8-, 4- and 2-byte values, 1-byte values, and strings.
   * Each list keeps ascending column order, which fixes both the offsets and the write order.
   */
  List<Integer> aligned8, aligned4, aligned2, unaligned_fixed, unaligned_var;
  /**
   * One decoder per column, stored at the column's own index, filled by init and cloned by the
   * copy constructor.
   */
  List<LazyObject> objects = new ArrayList<LazyObject>();
  /**
   * Offsets of the first and last 2-byte end-offset slots, or -1 when there are no string columns.
   */
  int firstIndirectOffset;
  int lastIndirectOffset;
  /**
   * Offset where string bytes begin, or -1 when every column is fixed-length; isVarLen and
   * getFixedLen test it.
   */
  int firstVarOffset;
  /**
   * Running byte position while init assigns offsets; afterwards it is the length of the fixed
   * part.
   */
  int curLen;
  /**
   * Largest width among 8-, 4- and 2-byte columns, else 1; init sets it to 2 whenever string
   * columns exist.
   */
  int alignedBytes;
  
  /**
   * Reusable encoding buffer; each serialize call resets it, so the array returned by the previous
   * call gets overwritten.
   */
  DataOutputBuffer out = new DataOutputBuffer();
  
  /**
   * Fixed byte length of a column type: 0 for variable-length types,
   * -1 for unsupported ones.
   */
  static int getDataLen(DataType type) {
    switch(type) {
      case BOOLEAN:   return 1;
      case BYTE:      return 1;
      case SHORT:     return 2;
      case INT:       return 4;
      case LONG:      return 8;
      case FLOAT:     return 4;
      case DOUBLE:    return 8;
      case STRING:    return 0;
      default:        return -1;
    }
  }
  
  /**
   * Returns an empty writable of the type's class, or null for DATE.
   */
  public static WritableComparable getWritable(DataType type) {
    switch(type) {
      case BOOLEAN:   return new BooleanWritable();
      case BYTE:      return new ByteWritable();
      case SHORT:     return new ShortWritable();
      case INT:       return new IntWritable();
      case LONG:      return new LongWritable();
      case FLOAT:     return new FloatWritable();
      case DOUBLE:    return new DoubleWritable();
      case STRING:    return new Text();
      default:        return null;
    }
  }
  
  /**
   * Parses value into a new writable of the type's class. Numeric parse failures throw
   * NumberFormatException, while BOOLEAN yields false for anything but true in any letter case, so
   * "yes" gives false.
   */
  public static WritableComparable getWritable(DataType type, String value) {
    switch(type) {
    case BOOLEAN:    
      BooleanWritable b = new BooleanWritable();
      b.set(Boolean.valueOf(value));
      return b;
    case BYTE:
      ByteWritable bt = new ByteWritable();
      bt.set(Byte.valueOf(value));
      return bt;
    case SHORT:
      ShortWritable s =new ShortWritable();
      s.set(Short.valueOf(value));
      return s;
    case INT:
      IntWritable i = new IntWritable();
      i.set(Integer.valueOf(value));
      return i;
    case LONG:
      LongWritable l = new LongWritable();
      l.set(Long.valueOf(value));
      return l;
    case FLOAT:
      FloatWritable f = new FloatWritable();
      f.set(Float.valueOf(value));
      return f;
    case DOUBLE:
      DoubleWritable d = new DoubleWritable();
      d.set(Double.valueOf(value));
      return d;
    case STRING:
      Text t = new Text();
      t.set(value);
      return t;
    default: return null;
  }
}
  
  public ClusterAccessor() { }
  
  /**
   * Shares the column list and group lists with other but clones every lazy object, so two
   * accessors can decode different records without overwriting each other's values.
   */
  public ClusterAccessor(ClusterAccessor other) {
    cols = other.cols;
    aligned8 = other.aligned8;
    aligned4 = other.aligned4;
    aligned2 = other.aligned2;
    unaligned_fixed = other.unaligned_fixed;
    unaligned_var = other.unaligned_var;
    for (LazyObject lo : other.objects)
      objects.add((LazyObject)lo.clone());
    firstIndirectOffset = other.firstIndirectOffset;
    lastIndirectOffset = other.lastIndirectOffset;
    firstVarOffset = other.firstVarOffset;
    curLen = other.curLen;
    alignedBytes = other.alignedBytes;
  }
  
  /**
   * Builds the layout for cols_ and appends to objects, so it expects an empty objects list.
   * Example: [INT, STRING, BYTE, STRING] puts the INT at 0, the slots for columns 1 and 3 at 4 and
   * 6, the BYTE at 8, and string bytes from 9, with alignedBytes 2.
   */
  public void init(List<DataType> cols_) {
    cols = cols_;
    aligned8 = new ArrayList<Integer>();
    aligned4 = new ArrayList<Integer>();
    aligned2 = new ArrayList<Integer>();
    unaligned_fixed = new ArrayList<Integer>();
    unaligned_var = new ArrayList<Integer>();
    curLen = 0;
    
    for (int i = 0; i < cols.size(); i++) {
      // STRING's 0 and DATE's -1 are not positive, so those columns go to the string list.
      int fixlen = getDataLen(cols.get(i));
      boolean isFixLen = fixlen > 0;
      
      // Put this column into the correct array
      if (!isFixLen) {
        unaligned_var.add(i);
      } else {
        switch (fixlen) {
        case 1:
          unaligned_fixed.add(i);
          break;
        case 2:
          aligned2.add(i);
          break;
        case 4:
          aligned4.add(i);
          break;
        case 8:
          aligned8.add(i);
          break;
        }
      }
      // Create objects
      LazyObject lo = LazyFactory.createLazyObject(cols.get(i));
      // Fixed columns learn their width here; initFixedLenObjects uses it to advance curLen.
      lo.dataLen = fixlen;
      objects.add(lo);
    }
    
    // Align bytes
    alignedBytes = 1;
    if (aligned8.size() > 0) {
      alignedBytes = 8;
    } else if (aligned4.size() > 0) {
      alignedBytes = 4;
    } else if (aligned2.size() > 0) {
      alignedBytes = 2;
    }
    
    // First: layout columns divisible by eight, four, two bytes.
    initFixedLenObjects(aligned8);
    initFixedLenObjects(aligned4);
    initFixedLenObjects(aligned2);
    
    // Second: offsets for indirect variable columns
    // First indirect offset = curLen
    // Last indirect offset = firstIndirectOffset + 2*(nIndirect-1)
    firstIndirectOffset = unaligned_var.size() == 0 ? -1 : curLen;
    int lastIOffset = -1;
    for (int col : unaligned_var) {
      // Each string column records the slot of the previous column's end offset (-1 for the first)
      // and its own slot, and its bytes run between those two values. In the example, column 1
      // gets -1 and 4, and column 3 gets 4 and 6.
      LazyString ls = (LazyString)objects.get(col);
      ls.indirectBeginOffset = lastIOffset;
      ls.indirectEndOffset = curLen;
      lastIOffset = curLen;
      curLen += 2;
    }
    lastIndirectOffset = unaligned_var.size() == 0 ? -1 : curLen - 2;
    // Third: offsets for non-divisible columns
    initFixedLenObjects(unaligned_fixed);
    
    // Finally: offset for direct variable columns
    if (unaligned_var.size() != 0) {
      // First direct offset = curLen
      // subsequent offsets are determined relative to the first;
      ((LazyString)objects.get(unaligned_var.get(0))).offset = curLen;
      firstVarOffset = curLen;
      // Set to 2 whenever strings exist, even when 4- or 8-byte columns raised it above.
      alignedBytes = 2;
    } else
      firstVarOffset = -1;
  }
  
  public boolean isVarLen() {
    if (firstVarOffset != -1)
      return true;
    return false;
  }
  
  /**
   * Total record length when all columns are fixed, -1 when records vary in length.
   */
  public int getFixedLen() {
    if (firstVarOffset != -1)
      return -1;
    return curLen;
  }

  public int getNumColumns() {
    return objects.size();
  }
  
  public List<DataType> getColumns() {
    return cols;
  }
  
  public int getAlignedBytes() {
    return alignedBytes;
  }
  
  /**
   * Gives the listed columns consecutive offsets from curLen, advancing by each width, so the
   * order of calls decides which group comes first.
   */
  private void initFixedLenObjects(List<Integer> cols) {
    for (int col : cols) {
      objects.get(col).offset = curLen;
      curLen += objects.get(col).dataLen;
    }
  }
  
  /**
   * Compares one column straight from the two records' bytes, without decoding into the objects.
   */
  public int compare(ValPair vp1, ValPair vp2, int col) {
    return objects.get(col).compare(vp1, vp2);
  }
  
  /**
   * Compares in column-index order, not layout order, and returns the first non-zero result, or 0
   * when all columns match.
   */
  public int compare(ValPair vp1, ValPair vp2) {
    int cmp = 0;
    for (LazyObject lo : objects) {
      cmp = lo.compare(vp1, vp2);
      if (cmp != 0)
        return cmp;
    }
    return cmp;
  }
  
  /**
   * Decodes only the listed columns from pair; the others keep whatever value they last decoded.
   */
  public void reset(ValPair pair, Set<Integer> needToInitedCols) {
    for (int col : needToInitedCols) {
      objects.get(col).init(pair);
    }
  }
  
  public void reset(ValPair pair, int[] needToInitedCols) {
    for (int col : needToInitedCols) {
      objects.get(col).init(pair);
    }
  }
  
  // reset the objects && set the value of row
  public void projectionTo(ValPair pair, int[] cols, Row row) {
    int i = 0;
    for (int col : cols) {
      objects.get(col).init(pair);
      row.setValue(i++, getValue(col));
    }
  }
  
  // reset the objects && set the value of row at the positions given by mapping
  public void projectionTo(ValPair pair, 
          int[] cols, int[] mapping, Row row) {
    // cols and mapping are parallel: column cols[i] lands at row position mapping[i], so mapping
    // needs at least cols.length entries.
    for (int i = 0 ; i < cols.length; i++) {
      objects.get(cols[i]).init(pair);
      row.setValue(mapping[i], getValue(cols[i]));
    }
  }
  
  /**
   * Returns the column's writable as last decoded, so deserialize, reset or projectionTo must run
   * first.
   */
  public WritableComparable getWritableObject(int col) {
    return (WritableComparable)objects.get(col).getObject();
  }
  
  public double getValueAsDouble(int col) {
    return objects.get(col).getValueAsDouble();
  }
  
  public LazyObject getLazyObject(int col) {
    return objects.get(col);
  }
  
  public Object getValue(int col) {
    return objects.get(col).getPrimitiveObject();
  }
  
  public void deserialize(ValPair pair) {
    for (LazyObject lo : objects)
      lo.init(pair);
  }
  
  /**
   * Decodes every column and copies its primitive value into targetRow at the same index.
   */
  public void deserialize(ValPair pair, Row targetRow) {
    int i = 0;
    for (LazyObject lo : objects) {
      lo.init(pair);
      targetRow.setValue(i++, lo.getPrimitiveObject());
    }
  }
  
  /**
   * Prints each decoded value followed by a space, with no line break.
   */
  public void print(PrintStream ps) {
    for (LazyObject lo : objects)
      ps.print(lo.getObject() + " ");
  }
  
  /**
   * writeBytes keeps only the low byte of each character of the value's text.
   */
  public void write(FSDataOutputStream os) throws IOException {
    for (LazyObject lo : objects) {
      os.writeBytes(lo.getObject().toString());
      os.writeBytes(" ");
    }
  }
  
  /**
   * Encodes row without a tag, then appends startPos and numReps as two 4-byte ints, so the record
   * grows by 8 bytes and length[0] includes them.
   */
  public byte[] serialize(Row row, int startPos, int numReps, int[] length) throws IOException {
    serialize(row, length);
    out.writeInt(startPos);
    out.writeInt(numReps);
    length[0] = out.getLength();
    return out.getData();
  }
  
  public byte[] serialize(Row row, int[] length) throws IOException {
    return serialize(row, length, (byte)-1);
  }
  
  /**
   * Returns the buffer's backing array, whose valid bytes are the first length[0], and the array
   * may be longer. Each fixed value's write must emit exactly the width init gave its column, or
   * every later offset shifts.
   */
  public byte[] serialize(Row row, int[] length, byte tag) throws IOException {
    out.reset();
    // aligned 8
    for (int col : aligned8) 
      ((Writable)row.get(col).getObject()).write(out);
    // aligned 4
    for (int col : aligned4)
      ((Writable)row.get(col).getObject()).write(out);
    // aligned 2
    for (int col : aligned2)
      ((Writable)row.get(col).getObject()).write(out);
    
    // write offset for variable length columns
    int offset = firstVarOffset;
    for (int col : unaligned_var) {
      offset += ((LazyString)row.get(col)).getWritableObject().getLength();
      out.writeShort(offset);
    }
    
    // unaligned fixed-length columns
    for (int col : unaligned_fixed) 
      ((Writable)row.get(col).getObject()).write(out);
    
    // write variable-length columns
    for (int col : unaligned_var) {
      byte[] data = ((LazyString)row.get(col)).getWritableObject().getBytes();
      int datalen = ((LazyString)row.get(col)).getWritableObject().getLength();
      out.write(data,0,datalen);
    }
    
    // A negative tag, as the two-argument overload passes, adds no trailing byte.
    if (tag >= 0) out.writeByte(tag);
    
    length[0] = out.getLength();
    return out.getData();
  }
  
  /**
   * Writes the same layout as serialize to the caller's stream, but takes layout column col from
   * row position colMapping[col] and reports no length.
   */
  protected void writeCluster(Row row, int[] colMapping, byte tag, DataOutput out) throws IOException {
    // aligned 8
    for (int col : aligned8) 
      ((Writable)row.get(colMapping[col]).getObject()).write(out);
    // aligned 4
    for (int col : aligned4)
      ((Writable)row.get(colMapping[col]).getObject()).write(out);
    // aligned 2
    for (int col : aligned2)
      ((Writable)row.get(colMapping[col]).getObject()).write(out);
    
    // write offset for variable length columns
    int offset = firstVarOffset;
    for (int col : unaligned_var) {
      offset += ((LazyString)row.get(colMapping[col])).getWritableObject().getLength();
      out.writeShort(offset);
    }

    // unaligned fixed-length columns
    for (int col : unaligned_fixed) 
      ((Writable)row.get(colMapping[col]).getObject()).write(out);
    
    // write variable-length columns
    for (int col : unaligned_var) {
      byte[] data = ((LazyString)row.get(colMapping[col])).getWritableObject().getBytes();
      int datalen = ((LazyString)row.get(colMapping[col])).getWritableObject().getLength();
      out.write(data,0,datalen);
    }
    if (tag >= 0) out.writeByte(tag);
  }
  
  /**
   * Compares two accessors' already-decoded writables over the listed columns in order and returns
   * the first non-zero result, or 0.
   */
  public static int compare(ClusterAccessor ca1, ClusterAccessor ca2, int[] cols) {
    int cmp = 0;
    for (int col : cols) {
      cmp = ca1.getWritableObject(col).compareTo(ca2.getWritableObject(col));
      if (cmp != 0)
        return cmp;
    }
    return 0;
  }
  
  
}
