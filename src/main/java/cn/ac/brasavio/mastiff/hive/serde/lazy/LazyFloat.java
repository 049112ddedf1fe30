/*
 * Decodes a four-byte float column with the Bytes utility at the record start plus the column
 * offset, and compares two records by reading both raw values without touching the writable.
 */
package cn.ac.brasavio.mastiff.hive.serde.lazy;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.utils.Bytes;

import org.apache.hadoop.io.FloatWritable;

public class LazyFloat extends LazyPrimitive<FloatWritable> {

  public LazyFloat() {
    data = new FloatWritable();
  }
  
  /**
   * Gives the copy its own writable, so the two objects never share a decoded value.
   */
  public LazyFloat(LazyFloat copy) {
    super(copy);
    data = new FloatWritable(copy.data.get());
  }
  
  @Override
  public LazyObject duplicate() {
    return new LazyFloat(this);
  }

  @Override
  public void init(ValPair pair) {
    data.set(Bytes.toFloat(pair.data, pair.offset + offset));
  }

  @Override
  protected int compare(ValPair vp1, ValPair vp2) {
    float f1 = Bytes.toFloat(vp1.data, vp1.offset + offset);
    float f2 = Bytes.toFloat(vp2.data, vp2.offset + offset);
    float delta = f1 - f2;
    if (delta > 0) return 1;
    else if (delta < 0) return -1;
    else return 0;
  }
  
  @Override
  public void setObject(Object obj) {
    data.set((Float)obj);
  }

  @Override
  public void parseValue(String value) {
    data.set(Float.valueOf(value));
  }

  @Override
  public Object getPrimitiveObject() {
    return data.get();
  }
  
  @Override
  public double getValueAsDouble() {
    return (double)data.get();
  }

  @Override
  public Object clone() {
    return new LazyFloat(this);
  }
  
}
