package cn.ac.brasavio.mastiff.hive.serde.lazy;

import cn.ac.brasavio.mastiff.ValPair;

import org.apache.hadoop.io.WritableComparator;

/**
 * Decodes one field of a record. offset is relative to ValPair.offset, so one instance can read
 * the same field from any record. dataLen is the byte count used by the default compare.
 */
public abstract class LazyObject implements Cloneable {
  protected int offset;
  protected int dataLen;

  protected LazyObject() {
  }

  /**
   * No boundary checking.
   */
  protected abstract void init(ValPair pair);

  // compares the value in vp1 with the value in vp2
  protected int compare(ValPair vp1, ValPair vp2) {
    // compare dataLen bytes byte by byte
    return WritableComparator.compareBytes(vp1.data, vp1.offset + offset, dataLen,
        vp2.data, vp2.offset + offset, dataLen);
  }

  public abstract Object getObject();

  /**
   * Returns the wrapped value as a double.
   */
  public abstract double getValueAsDouble();

  public abstract Object getPrimitiveObject();

  public abstract void setObject(Object obj);

  public abstract void parseValue(String value);

  public abstract LazyObject duplicate();

  @Override
  public abstract Object clone();
}
