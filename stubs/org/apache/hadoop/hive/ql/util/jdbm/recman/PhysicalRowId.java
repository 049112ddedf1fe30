/*
 * Stand-in: the jdbm physical row id (a block and an offset in it) that Location is built from.
 * No served package holds it; only the members that the project calls are here.
 */
package org.apache.hadoop.hive.ql.util.jdbm.recman;

public class PhysicalRowId {
  private final long block;
  private final short offset;

  public PhysicalRowId(long block, short offset) {
    this.block = block;
    this.offset = offset;
  }

  public long getBlock() {
    return block;
  }

  public short getOffset() {
    return offset;
  }
}
