/*
 * Describes one Hadoop input split over a segment file: a table tag, segment id, file path,
 * parallel arrays of segment offsets, page-metadata offsets and lengths, a total length and
 * preferred hosts. SegmentRowReader reads these getters to open its segment reader. write and
 * readFields handle the fields in the same order, so the no-argument constructor followed by
 * readFields rebuilds a split sent by write.
 */
package cn.ac.brasavio.mastiff.io.segmentfile;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputSplit;

public class SegmentSplit
        implements
        InputSplit {
    Path path;
    /**
     * The three arrays are parallel: index i of each describes the same segment range, and
     * toString and write index them together.
     */
    long[] segmentOffsets;
    long[] segmentPMSOffsets;
    long[] segmentLengths;
    String[] hosts;
    long length;
    byte tag;
    int segId;

    public SegmentSplit() {
    }

    public SegmentSplit(byte tag, int segId, Path file, long[] segOffsets,
                        long[] segPMSOffsets, long[] segLengths, long length, String[] hosts) {
        this.tag = tag;
        this.segId = segId;
        this.path = file;
        this.segmentOffsets = segOffsets;
        this.segmentPMSOffsets = segPMSOffsets;
        this.segmentLengths = segLengths;
        this.hosts = hosts;
        this.length = length;
    }

    public Path getPath() {
        return this.path;
    }

    public long[] getSegOffsets() {
        return this.segmentOffsets;
    }

    public long[] getSegPmsOffsets() {
        return this.segmentPMSOffsets;
    }

    public long[] getSegLengths() {
        return this.segmentLengths;
    }

    public byte getTag() {
        return this.tag;
    }

    public int getSegId() {
        return this.segId;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Example: tag 1, path /t/f, segment 0 with one range (100, 900, 800) prints "Table 1
        // :/t/f@seg0[(100,900,800)]".
        sb.append("Table ").append(this.tag).append(" :");
        sb.append(this.path.toString()).append("@seg").append(this.segId);
        sb.append('[');
        if (this.segmentOffsets != null) {
            for (int i = 0; i < this.segmentOffsets.length; i++) {
                sb.append('(').append(this.segmentOffsets[i]).append(',')
                        .append(this.segmentPMSOffsets[i]).append(',')
                        .append(this.segmentLengths[i]).append(')');
            }
        }
        sb.append(']');

        return sb.toString();
    }

    public long getLength() throws IOException {
        return this.length;
    }

    public String[] getLocations() throws IOException {
        // A split without hosts reports an empty array rather than null.
        if (this.hosts == null)
            return new String[0];

        return this.hosts;
    }

    public void readFields(DataInput in) throws IOException {
        // Wire order is tag byte, segment id int, path string, total length long, range count int,
        // then offset, PMS offset and length longs per range; hosts are not read, so a
        // deserialized split reports no locations.
        this.tag = in.readByte();
        this.segId = in.readInt();
        this.path = new Path(Text.readString(in));
        this.length = in.readLong();
        int numSegs = in.readInt();
        segmentOffsets = new long[numSegs];
        segmentPMSOffsets = new long[numSegs];
        segmentLengths = new long[numSegs];
        for (int i = 0; i < numSegs; i++) {
            segmentOffsets[i] = in.readLong();
            segmentPMSOffsets[i] = in.readLong();
            segmentLengths[i] = in.readLong();
        }
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(this.tag);
        out.writeInt(this.segId);
        Text.writeString(out, this.path.toString());
        out.writeLong(this.length);
        // The count comes from segmentOffsets alone, so the other two arrays must be at least as
        // long.
        out.writeInt(segmentOffsets.length);
        for (int i = 0; i < segmentOffsets.length; i++) {
            out.writeLong(this.segmentOffsets[i]);
            out.writeLong(this.segmentPMSOffsets[i]);
            out.writeLong(this.segmentLengths[i]);
        }
    }
}
