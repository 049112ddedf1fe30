/*
 * Wraps a Row with an integer tag so it can serve as a map-join key and be written and read
 * through Java's Externalizable mechanism. Two keys are equal when their tags match and their rows
 * are equal or both null. The hash uses the row, or the tag when the row is null, so equal keys
 * get equal hashes. Reading needs the tag's entry in MapJoinOperator.getMapMetadata() to build the
 * Row, so that entry must be registered before deserializing.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MapJoinObjectKey implements Externalizable {
  protected transient int metadataTag;
  protected transient Row row;

  public MapJoinObjectKey() {
    row = null;
  }

  public MapJoinObjectKey(int metadataTag, Row row) {
    this.metadataTag = metadataTag;
    this.row = row;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof MapJoinObjectKey) {
      MapJoinObjectKey mObj = (MapJoinObjectKey) o;

      if (mObj.getMetadataTag() == metadataTag) {
        if ((row == null) && (mObj.getObj() == null))
          return true;
        if ((row != null)
            && (mObj.getObj() != null) && (mObj.getObj().equals(row))) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public int hashCode() {

    if(row == null)
      return metadataTag;

    return row.hashCode();
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException {
    metadataTag = in.readInt();

    MapJoinOperator.MapJoinObjCtx ctx =
        MapJoinOperator.getMapMetadata().get(metadataTag);

    // An existing row is reused and read into instead of being replaced.
    if (row == null) {
      row =  new Row(ctx.getTypes());
    }

    row.readFields(in);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(metadataTag);

    row.write(out);

  }

  public int getMetadataTag() {
    return metadataTag;
  }

  public void setMetadataTag(int metadataTag) {
    this.metadataTag = metadataTag;
  }

  public Row getObj() {
    return row;
  }

  public void setObj(Row row) {
    this.row = row;
  }
}
