/*
 * Holds one variable-length string column in a reusable Text, and finds where its bytes lie anew
 * for each record. The end, and the start too unless indirectBeginOffset is -1, is a short read
 * from the record at an offset held in a field. init copies that byte range into data, and compare
 * orders two records' ranges byte by byte without decoding them.
 */
package cn.ac.brasavio.mastiff.hive.serde.lazy;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.utils.Bytes;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparator;

public class LazyString extends LazyPrimitive<Text> {
  protected int indirectBeginOffset;
  protected int indirectEndOffset;

  public LazyString() {
    super();
    data = new Text();
  }

  public LazyString(LazyString copy) {
    super(copy);
    data = new Text(copy.data);
    this.indirectBeginOffset = copy.indirectBeginOffset;
    this.indirectEndOffset = copy.indirectEndOffset;
  }

  @Override
  public LazyObject duplicate() {
    return new LazyString(this);
  }

  @Override
  public void init(ValPair pair) {

    // -1 means the string starts at the fixed offset
    int beginOffset;
    // Example: with indirectBeginOffset 4, the short 10 at byte 4 and the short 15 at
    // indirectEndOffset, init takes the 5 bytes at record offsets 10 to 14.
    if (indirectBeginOffset == -1) {
      beginOffset = offset;
    } else {
      beginOffset = Bytes.toShort(pair.data, pair.offset + indirectBeginOffset);
    }

    int endOffset = Bytes.toShort(pair.data, pair.offset + indirectEndOffset);

    data.set(pair.data, pair.offset + beginOffset, endOffset - beginOffset);
  }

  @Override
  protected int compare(ValPair vp1, ValPair vp2) {
    int beginOffset1, beginOffset2;
    if (indirectBeginOffset == -1) {
      beginOffset1 = offset;
      beginOffset2 = offset;
    } else {
      beginOffset1 = Bytes.toShort(vp1.data, vp1.offset + indirectBeginOffset);
      beginOffset2 = Bytes.toShort(vp2.data, vp2.offset + indirectBeginOffset);
    }
    int endOffset1 = Bytes.toShort(vp1.data, vp1.offset + indirectEndOffset);
    int endOffset2 = Bytes.toShort(vp2.data, vp2.offset + indirectEndOffset);

    // Compares unsigned bytes over the shared prefix first; if that prefix is equal, the shorter
    // range sorts first.
    return WritableComparator.compareBytes(vp1.data, vp1.offset + beginOffset1,
        endOffset1 - beginOffset1,
        vp2.data, vp2.offset + beginOffset2, endOffset2 - beginOffset2);
  }

  @Override
  public void setObject(Object obj) {
    data.set((String)obj);
  }

  @Override
  public void parseValue(String value) {
    this.data.set(value);
  }

  @Override
  public Object getPrimitiveObject() {
    return data.toString();
  }

  @Override
  public double getValueAsDouble() {
    return 0;
  }

  @Override
  public Object clone() {
    return new LazyString(this);
  }
}
