/*
 * Carries one value as a slice (data, offset, length) of a byte array, plus the position it
 * belongs to. The copy constructor and copy() share the same array, while duplicate() makes a
 * compact private copy starting at offset 0. Ordering, equality and hashing use only the bytes in
 * the slice; pos takes no part in them and is not serialized.
 */
package cn.ac.brasavio.mastiff;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

/**
 * <code>ValPair</code> holds a value as a byte range together with its position.
 */
public class ValPair implements WritableComparable<ValPair> {
  public byte[] data;
  public int offset;
  public int length;
  public int pos;

  public ValPair() {
  }

  public ValPair(ValPair other) {
    // Shares the other pair's array, so later writes to that array show through both pairs.
    this.data = other.data;
    this.offset = other.offset;
    this.length = other.length;
    this.pos = other.pos;
  }

  public ValPair duplicate() {
    ValPair vp = new ValPair();
    vp.data = new byte[length];
    System.arraycopy(this.data, this.offset, vp.data, 0, this.length);
    vp.length = this.length;
    vp.offset = 0;
    vp.pos = this.pos;
    return vp;
  }

  public void copy(ValPair other) {
    this.data = other.data;
    this.offset = other.offset;
    this.length = other.length;
    this.pos = other.pos;
  }

  @Override
  public int compareTo(ValPair other) {
    // Lexicographic byte comparison through Hadoop's WritableComparator, which treats bytes as
    // unsigned; when one slice is a prefix of the other, the shorter slice sorts first.
    return WritableComparator.compareBytes(data, offset, length, other.data,
        other.offset, other.length);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null)
      return false;
    if (!(obj instanceof ValPair)) {
      return false;
    }
    if (compareTo((ValPair) obj) == 0) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hashcode = 0;
    for (int i = 0; i < length; i++) {
      // Sums the signed bytes in the slice: bytes {1, -1} give 0, and so do {2, -2}, and any
      // reordering of the same bytes gives the same hash.
      hashcode += data[offset + i];
    }
    return hashcode;
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    // Reads the format write produces, an int length then that many bytes, into a fresh array at
    // offset 0; pos keeps whatever value it had.
    length = in.readInt();
    data = new byte[length];
    offset = 0;
    in.readFully(data);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(length);
    out.write(data, offset, length);
  }
}
