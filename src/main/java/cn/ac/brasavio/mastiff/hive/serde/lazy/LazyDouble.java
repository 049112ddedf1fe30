/*
 * Decodes an eight-byte double column with the Bytes utility at the record start plus the column
 * offset, and compares two records by reading both raw values without touching the writable.
 */
package cn.ac.brasavio.mastiff.hive.serde.lazy;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.utils.Bytes;

import org.apache.hadoop.io.DoubleWritable;

public class LazyDouble extends LazyPrimitive<DoubleWritable> {

  public LazyDouble() {
    data = new DoubleWritable();
  }
  
  /**
   * Gives the copy its own writable, so the two objects never share a decoded value.
   */
  public LazyDouble(LazyDouble copy) {
    super(copy);
    data = new DoubleWritable(copy.data.get());
  }
  
  @Override
  public LazyObject duplicate() {
    return new LazyDouble(this);
  }

  @Override
  public void init(ValPair pair) {
    data.set(Bytes.toDouble(pair.data, pair.offset + offset));
  }
  
  @Override
  protected int compare(ValPair vp1, ValPair vp2) {
    double d1 = Bytes.toDouble(vp1.data, vp1.offset + offset);
    double d2 = Bytes.toDouble(vp2.data, vp2.offset + offset);
    double delta = d1 - d2;
    if (delta > 0) return 1;
    else if (delta < 0) return -1;
    else return 0;
  }

  @Override
  public void setObject(Object obj) {
    data.set((Double)obj);
  }

  @Override
  public void parseValue(String value) {
    data.set(Double.valueOf(value));
  }

  @Override
  public Object getPrimitiveObject() {
    return data.get();
  }
  
  @Override
  public double getValueAsDouble() {
    return data.get();
  }

  @Override
  public Object clone() {
    return new LazyDouble(this);
  }
  
}
