/*
 * Maps each column type to a fresh lazy decoder for ClusterAccessor.init; DATE has no case here
 * and gets null.
 */
package cn.ac.brasavio.mastiff.hive.serde.lazy;

public class LazyFactory {
  
  /**
   * The annotation silences the warning that DATE has no case.
   */
  @SuppressWarnings("incomplete-switch")
  public static LazyObject createLazyObject(ClusterAccessor.DataType type) {
    
    switch (type) {
      case BOOLEAN:   return new LazyBoolean();
      case BYTE:      return new LazyByte();
      case SHORT:     return new LazyShort();
      case INT:       return new LazyInteger();
      case LONG:      return new LazyLong();
      case FLOAT:     return new LazyFloat();
      case DOUBLE:    return new LazyDouble();
      case STRING:    return new LazyString();
    }
    
    return null;
  }
  
}
