/*
 * Decodes, compares and converts a one-byte signed column of a packed record, keeping the value in
 * a reused ByteWritable.
 */
package cn.ac.brasavio.mastiff.hive.serde.lazy;

import cn.ac.brasavio.mastiff.ValPair;

import org.apache.hadoop.io.ByteWritable;

public class LazyByte extends LazyPrimitive<ByteWritable> {

  public LazyByte() {
    data = new ByteWritable();
  }
  
  /**
   * Gives the copy its own writable, so the two objects never share a decoded value.
   */
  public LazyByte(LazyByte copy) {
    super(copy);
    data = new ByteWritable(copy.data.get());
  }
  
  @Override
  public LazyObject duplicate() {
    return new LazyByte(this);
  }

  @Override
  public void init(ValPair pair) {
    data.set(pair.data[offset + pair.offset]);
  }
  
  @Override
  protected int compare(ValPair vp1, ValPair vp2) {
    byte b1 = vp1.data[vp1.offset + offset];
    byte b2 = vp2.data[vp2.offset + offset];
    return b1 - b2;
  }

  @Override
  public void setObject(Object obj) {
    data.set((Byte)obj);
  }

  @Override
  public void parseValue(String value) {
    data.set(Byte.valueOf(value));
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
    return new LazyByte(this);
  }
}
