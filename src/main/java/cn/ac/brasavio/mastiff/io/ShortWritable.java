/*
 * Wraps one mutable short for Hadoop I/O: write and readFields use two-byte writeShort and
 * readShort. Comparison, equality and hashing all go by the numeric value.
 */
package cn.ac.brasavio.mastiff.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;

/**
 * A WritableComparable for shorts, written as two bytes.
 */
public class ShortWritable implements WritableComparable<ShortWritable> {
  private short value;

  public ShortWritable() {
  }

  public ShortWritable(short value) {
    set(value);
  }

  public void set(short value) {
    this.value = value;
  }

  public short get() {
    return value;
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    value = in.readShort();
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeShort(value);
  }

  @Override
  public int compareTo(ShortWritable o) {
    // Gives signed order, so -1 sorts before 1.
    return value < o.value ? -1 : (value == o.value ? 0 : 1);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ShortWritable && ((ShortWritable) o).value == value;
  }

  @Override
  public int hashCode() {
    // The hash is the value widened to int, so -1 hashes to -1.
    return value;
  }

  @Override
  public String toString() {
    return Short.toString(value);
  }
}
