/*
 * Wraps a list of Rows with an integer tag as a map-join value, written and read through
 * Externalizable. The stream holds the tag, the row count, then each row. Reading looks up the
 * tag's column types in MapJoinOperator.getMapMetadata(), so that entry must exist first. Equality
 * needs the same tag and equal lists or both null, while the hash uses only the list, which still
 * agrees with equals.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class MapJoinObjectValue implements Externalizable {

  protected transient int metadataTag;
  protected transient ArrayList<Row> objs;

  public MapJoinObjectValue() {
  }

  public MapJoinObjectValue(int metadataTag, ArrayList<Row> objs) {
    this.metadataTag = metadataTag;
    this.objs = objs;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof MapJoinObjectValue) {
      MapJoinObjectValue mObj = (MapJoinObjectValue) o;

      if (mObj.getMetadataTag() == metadataTag) {
        if ((objs == null) && (mObj.getObj() == null))
          return true;
        if ((objs != null) && (mObj.getObj() != null)
            && (mObj.getObj().equals(objs)))
          return true;
      }
    }

    return false;
  }

  @Override
  public int hashCode() {
    return objs == null ? 0 : objs.hashCode();
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException {
    metadataTag = in.readInt();

    MapJoinOperator.MapJoinObjCtx ctx =
        MapJoinOperator.getMapMetadata().get(metadataTag);

    // One Row is decoded into for every entry and duplicate() of it is stored; adding row itself
    // would put the same object in the list sz times.
    Row row = new Row(ctx.getTypes());
    int sz = in.readInt();
    // A count of 0 gives an empty list, not null.
    ArrayList<Row> res = new ArrayList<Row>();
    for (int pos = 0; pos < sz; pos++) {
      row.readFields(in);
      res.add(row.duplicate());
    }
    objs = res;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(metadataTag);

    // objs must be non-null to be written; its size is written first so readExternal knows how
    // many rows follow.
    ArrayList<Row> v = objs;
    out.writeInt(v.size());
    for (int pos = 0; pos < v.size(); pos++) {
      v.get(pos).write(out);
    }
  }

  public int getMetadataTag() {
    return metadataTag;
  }

  public void setMetadataTag(int metadataTag) {
    this.metadataTag = metadataTag;
  }

  public ArrayList<Row> getObj() {
    return objs;
  }

  public void setObj(ArrayList<Row> objs) {
    this.objs = objs;
  }
}
