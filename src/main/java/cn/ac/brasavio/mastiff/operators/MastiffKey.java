package cn.ac.brasavio.mastiff.operators;

import org.apache.hadoop.io.BytesWritable;

/**
 * Map output key. Equality and order are those of the bytes, but the hash, and so the partition,
 * is the one set by the map side, so that keys that differ only in a trailing tag meet in one
 * reducer.
 */
public class MastiffKey extends BytesWritable {
  protected int myHashCode;

  public void setHashCode(int myHashCode) {
    this.myHashCode = myHashCode;
  }

  @Override
  public int hashCode() {
    return myHashCode;
  }
}
