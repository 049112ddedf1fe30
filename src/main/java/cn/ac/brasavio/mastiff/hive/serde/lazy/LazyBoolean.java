/*
 * Decodes, compares and parses a one-byte boolean column of a packed record, keeping the value in
 * a reused BooleanWritable.
 */
package cn.ac.brasavio.mastiff.hive.serde.lazy;

import cn.ac.brasavio.mastiff.ValPair;

import org.apache.hadoop.io.BooleanWritable;

public class LazyBoolean extends LazyPrimitive<BooleanWritable> {

  public LazyBoolean() {
    data = new BooleanWritable();
  }
  
  /**
   * Gives the copy its own writable, so decoding into one object never changes the other.
   */
  public LazyBoolean(LazyBoolean copy) {
    super(copy);
    data = new BooleanWritable(copy.data.get());
  }
  
  @Override
  public LazyObject duplicate() {
    return new LazyBoolean(this);
  }

  @Override
  public void init(ValPair pair) {
    byte b = pair.data[pair.offset + offset];
    // any other byte value leaves the previous value untouched
    if (b == 0)
      data.set(false);
    else if (b == 1)
      data.set(true);
  }
  
  @Override
  protected int compare(ValPair vp1, ValPair vp2) {
    byte b1 = vp1.data[vp1.offset + offset];
    byte b2 = vp2.data[vp2.offset + offset];
    return b1 - b2;
  }

  @Override
  public void setObject(Object obj) {
    data.set((Boolean)obj);
  }

  @Override
  public void parseValue(String value) {
    data.set(Boolean.valueOf(value));
  }

  @Override
  public Object getPrimitiveObject() {
    return data.get();
  }
  
  @Override
  public double getValueAsDouble() {
    return 0.0;
  }

  @Override
  public Object clone() {
    return new LazyBoolean(this);
  }
}
