/*
 * Base for single-value lazy columns: it holds the value in a writable, data, that each subclass
 * creates, and bases getObject, toString, equals and hashCode on it.
 */
package cn.ac.brasavio.mastiff.hive.serde.lazy;

import org.apache.hadoop.io.WritableComparable;

public abstract class LazyPrimitive<T extends WritableComparable> extends
    LazyObject {
  T data;

  LazyPrimitive() {
    super();
  }

  LazyPrimitive(LazyPrimitive<T> copy) {
    super();
    // Only the position and length are copied here; each subclass constructor builds its own data.
    this.dataLen = copy.dataLen;
    this.offset = copy.offset;
  }

  @Override
  public Object getObject() {
    return data;
  }

  public T getWritableObject() {
    return data;
  }

  @Override
  public String toString() {
    return data.toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    return data.equals(((LazyPrimitive<T>) obj).getWritableObject());
  }

  @Override
  public int hashCode() {
    return data.hashCode();
  }
}
