/*
 * Holds a block number and a 16-bit offset within that block, and packs them into one long with
 * the offset in the low 16 bits and the block above.
 */
package org.apache.hadoop.hive.ql.util.jdbm.recman;

final class Location {
    private long block;
    private short offset;

    Location(long block, short offset) {
        this.block = block;
        this.offset = offset;
    }

    Location(long blockOffset) {
        // Unpacks a value in the toLong layout; 0x30005 gives offset 5 and block 3.
        this.offset = (short) (blockOffset & 0xffff);
        this.block = (blockOffset >> 16);
    }

    Location(PhysicalRowId src) {
        this.block = src.getBlock();
        this.offset = src.getOffset();
    }

    long getBlock() {
        return block;
    }

    short getOffset() {
        return offset;
    }

    long toLong() {
        // For block 3 and offset 5, this gives (3 << 16) + 5 = 196613.
        return (block << 16) + offset;
    }

    @Override
    public boolean equals(Object o) {
        // Two locations are equal when both block and offset match.
        if (o == null || !(o instanceof Location))
            return false;

        Location other = (Location) o;

        if ((other.block == block) && (other.offset == offset))
            return true;
        else
            return false;
    }

    /**
     * Returns a string representation of the object.
     */
    @Override
    public String toString() {
        return "PL(" + block + ":" + offset + ")";
    }
}
