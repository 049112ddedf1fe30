/*
 * ValPair whose ordering, equality and hash come from an attached Row instead of its byte range.
 */
package cn.ac.brasavio.mastiff;

import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class RowedValPair extends ValPair {
  Row row;

  public Row getRow() {
    return row;
  }

  public void setRow(Row row_) {
    this.row = row_;
  }
    
  @Override
  public int compareTo(ValPair other) {
    RowedValPair ovp = (RowedValPair) other;
    // Only the rows are compared; bytes and pos are ignored. Comparing against a plain ValPair
    // fails the cast.
    return row.compareTo(ovp.row);
  }

  @Override
  public void copy(ValPair other) {
    super.copy(other);
    if (other instanceof RowedValPair) {
      RowedValPair ovp = (RowedValPair) other;
      // The other row's content is copied into this pair's existing Row object, so the row is not
      // shared, while the byte array still is, through super.copy.
      this.row.copy(ovp.row);
    }
  }
  
  @Override
  public ValPair duplicate() {
    RowedValPair ovp = new RowedValPair();
    ovp.data = new byte[length];
    System.arraycopy(this.data, this.offset, ovp.data, 0, this.length);
    ovp.length = this.length;
    ovp.offset = 0;
    ovp.pos = this.pos;
    // Unlike copy, both the byte range and the row are detached from the source.
    ovp.row = this.row.duplicate();
    return ovp;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RowedValPair)) {
      return false;
    }
    if (compareTo((RowedValPair)obj) == 0) {
      return true;
    }
    return false;
  }
    
  @Override
  public int hashCode() {
    // Hashes the row, matching equals, which compares only rows.
    return row.hashCode();
  }
  
  @Override
  public void readFields(DataInput in) throws IOException {
  }

  @Override
  public void write(DataOutput out) throws IOException {
    
  }
}
