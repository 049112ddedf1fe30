/*
 * Computes a byte layout for a table row from its cluster types, then uses it to pack a Row into
 * bytes, unpack bytes through per-cluster ClusterAccessors, and compare one column of two packed
 * rows in place. init must run first: it builds one ClusterAccessor per cluster, groups clusters
 * by alignment and records each cluster's offset. serialize, deserialize and
 * getIndexValueComparator all read those offsets. Variable-length clusters are reached through
 * 2-byte slots that hold the end offset of their data, measured from the row start. A cluster's
 * data therefore runs from the previous slot's value (or firstVarOffset for the first one) to its
 * own slot's value.
 */
package cn.ac.brasavio.mastiff.hive.serde.lazy;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.utils.Bytes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.io.DataOutputBuffer;

/**
 * Descriptor and accessor of a row
 */
public class RowAccessor {
  private MastiffMapReduce.TableDesc tableDesc;
  private int numClusters;
  private ClusterAccessor[] cas;
  /**
   * Byte offset of each cluster from the row start; for a variable-length cluster it is the offset
   * of its 2-byte indirect slot, not of its data.
   */
  private int[] offsets;
  List<Integer> aligned8;
  List<Integer> aligned4;
  List<Integer> aligned2;
  List<Integer> unaligned_fixed;
  List<Integer> unaligned_var;
  /**
   * Scratch array that serialize fills with the end offset of each variable-length cluster, in
   * unaligned_var order, before those values are written into the slots.
   */
  int [] unalignedOffsets;
  /**
   * Offsets of the first and last indirect slot, or -1 when no cluster is variable-length.
   */
  int firstIndirectOffset;
  int lastIndirectOffset;
  /**
   * Offset where variable-length data begins, right after the unaligned fixed clusters, or -1 when
   * every cluster is fixed-length; isVarLen and getFixedLen test for this -1.
   */
  int firstVarOffset;
  /**
   * Running layout length while init places clusters; afterwards it is the size of the fixed part
   * of a row.
   */
  int curLen;

  public RowAccessor () {
  }

  /**
   * Copy constructor; cluster accessors are copied, the layout lists and
   * offset arrays are shared with the source.
   */
  public RowAccessor (RowAccessor other) {
    tableDesc = other.tableDesc;
    numClusters = other.numClusters;

    aligned8 = other.aligned8;
    aligned4 = other.aligned4;
    aligned2 = other.aligned2;
    unaligned_fixed = other.unaligned_fixed;
    unaligned_var = other.unaligned_var;

    offsets = other.offsets;
    // These arrays are shared, so source and copy use one unalignedOffsets scratch array, while
    // each instance gets its own out buffer from the field initializer.
    unalignedOffsets = other.unalignedOffsets;

    cas = new ClusterAccessor[numClusters];
    for (int i = 0; i < numClusters; i++) {
      cas[i] = new ClusterAccessor(other.cas[i]);
    }

    firstIndirectOffset = other.firstIndirectOffset;
    lastIndirectOffset = other.lastIndirectOffset;
    firstVarOffset = other.firstVarOffset;
    curLen = other.curLen;
  }

  /**
   * We use following rules to determine the layout of a row
   * 1. Order the fields by aligned bytes (aligned to 8, 4, 2 and unaligned_fixed)
   * 2. unaligned variable-length data stored in the end
   *
   * o ---------------- o--------------- o
   * | aligned_8_field  |align_4_field   |
   * |   length         |length          |
   * o ----------------- o-------------- o
   * | align_2_field    |                |
   * | length           |                |
   * o ----------------- o               |
   * |  indirect1       |               |
   * o --------------- o--------------  o
   * | indirect2        | unaligned_fixed|
   * o ---------------o-------------------o
   * |  indirect3     |                   |
   * o ------------o  o   unaligned_var   |
   * |  col1       |                      |
   * o ----------- o                      |
   * |  col2       |                      |
   * o ----------- o                      |
   *
   * @param tableDesc
   */
  public void init (MastiffMapReduce.TableDesc tableDesc) {
    this.tableDesc = tableDesc;
    numClusters = tableDesc.clusterTypes.size();
    cas = new ClusterAccessor[numClusters];
    offsets = new int[numClusters];

    aligned8 = new ArrayList<Integer>();
    aligned4 = new ArrayList<Integer>();
    aligned2 = new ArrayList<Integer>();
    unaligned_fixed = new ArrayList<Integer>();
    unaligned_var = new ArrayList<Integer>();

    curLen = 0;
    for (int i = 0; i < tableDesc.clusterTypes.size(); i++) {
      ClusterAccessor ca = new ClusterAccessor();
      ca.init (tableDesc.clusterTypes.get(i));
      cas[i] = ca;
      // A fixed-length cluster whose aligned byte count is not 1, 2, 4 or 8 goes into no list and
      // keeps offset 0.
      int alignedBytes = ca.getAlignedBytes();
      if (ca.isVarLen()) {
        unaligned_var.add(i);
      } else {
        switch (alignedBytes) {
          case 1:
            unaligned_fixed.add(i);
            break;
          case 2:
            aligned2.add(i);
            break;
          case 4:
            aligned4.add(i);
            break;
          case 8:
            aligned8.add(i);
            break;
          default:
            break;
        }
      }
    }

    unalignedOffsets = new int[unaligned_var.size()];
    initFixedLenClusters(aligned8);
    initFixedLenClusters(aligned4);
    initFixedLenClusters(aligned2);
    // Example: clusters A (fixed, 8 bytes, aligned 8), B (variable), C (fixed, 3 bytes, aligned 1)
    // and D (variable) give A at 0, slots for B at 8 and D at 10, C at 12, and firstVarOffset 15.
    firstIndirectOffset = unaligned_var.size() == 0? -1 : curLen;
    for (int cluster : unaligned_var) {
      offsets[cluster] = curLen;
      curLen += 2; // indirect offset takes 2 byte
    }
    lastIndirectOffset = unaligned_var.size() == 0? -1 : curLen - 2;
    initFixedLenClusters(unaligned_fixed);
    if (this.unaligned_var.size() != 0) {
      firstVarOffset = curLen;
    } else {
      firstVarOffset = -1;
    }
  }

  public boolean isVarLen() {
    if (firstVarOffset != -1) {
      return true;
    }
    return false;
  }

  public int getFixedLen() {
    return firstVarOffset != -1 ? -1 : curLen;
  }

  public int getNumClusters() {
    return numClusters;
  }

  public MastiffMapReduce.TableDesc getTableDesc() {
    return tableDesc;
  }

  public ClusterAccessor[] getClusterAccessors() {
    return cas;
  }

  /**
   * Places each listed cluster at the current end of the layout in list order and grows curLen by
   * its fixed length.
   */
  private void initFixedLenClusters(List<Integer> clusters) {
    for (int cluster : clusters) {
      offsets[cluster] = curLen;
      curLen += cas[cluster].getFixedLen();
    }
  }

  /**
   * Points each ClusterAccessor at its bytes inside pair, with pair.offset as the row start, and
   * reuses one ValPair for every cluster. Clusters are visited in index order, which is also
   * unaligned_var order, so the slot two bytes before a variable-length cluster's own slot belongs
   * to the previous variable-length cluster and holds where this one starts.
   */
  public void deserialize (ValPair pair) {
    ValPair tempVP = new ValPair();
    tempVP.data = pair.data;
    int varLenClusterIdx = 0;
    for (int i = 0; i < numClusters; i++) {
      if (cas[i].isVarLen()) {
        if (varLenClusterIdx == 0) {
          tempVP.offset = firstVarOffset;
        } else {
          tempVP.offset = Bytes.toShort(tempVP.data, pair.offset + offsets[i] - 2);
        }
        // With the example layout, if slot 8 holds 20 and slot 10 holds 27, B gets offset 15 and
        // length 5, and D gets offset 20 and length 7.
        tempVP.length = Bytes.toShort(tempVP.data, pair.offset + offsets[i]) - tempVP.offset;
        varLenClusterIdx++;
      } else {
        tempVP.offset = offsets[i];
        tempVP.length = cas[i].getFixedLen();
      }
      // Slot values and offsets are relative to the row, so the row start is added last.
      tempVP.offset += pair.offset;
      cas[i].deserialize(tempVP);
    }
  }


  /**
   * Builds a comparator for column colIdx of one cluster that reads two packed rows in place. The
   * first variable-length cluster gets firstVarOffset as a fixed start; later ones get -1, which
   * tells the comparator to read the start from the previous slot.
   */
  public IndexValueComparator getIndexValueComparator (int clusterIdx, int colIdx) {
    IndexValueComparator comparator; 
    int varLenClusterIdx = 0;
    for (int i = 0; i < clusterIdx; i++) {
      if (cas[i].isVarLen()) {
        varLenClusterIdx ++;
      }
    }
    if (cas[clusterIdx].isVarLen()) {
      if(varLenClusterIdx == 0) {
        comparator = new VarLenComparator(firstVarOffset, offsets[clusterIdx], cas[clusterIdx], colIdx);
      } else {
        comparator = new VarLenComparator( -1, offsets[clusterIdx], cas[clusterIdx], colIdx);
      }
    } else {
      comparator = new FixedLenComparator(offsets[clusterIdx], cas[clusterIdx].getFixedLen(), cas[clusterIdx], colIdx);
    }
    return comparator;
  }

  /**
   * Rowaccessor schema
   */
  public void write (FSDataOutputStream os) throws IOException {
    // Writes each cluster accessor's own description in cluster order and ends the schema with a
    // newline.
    for (int i = 0; i < numClusters; i++) {
      cas[i].write(os);
    }
    os.writeBytes("\n");
  }

  DataOutputBuffer out = new DataOutputBuffer();
  public byte[] serialize (Row row, int[] length) throws IOException {
    // A negative tag adds no trailing byte.
    return serialize(row, length, (byte)-1);
  }
  public byte[] serialize (Row row, int[] length, byte tag) throws IOException {
    byte[] data;

    // Resetting makes every length recorded below an offset from the row start.
    out.reset ();
    for (int cluster : aligned8) {
      cas[cluster].writeCluster(row, tableDesc.columnsMapping[cluster], tag, out);
    }
    for (int cluster : aligned4) {
      cas[cluster].writeCluster(row, tableDesc.columnsMapping[cluster], tag, out);
    }
    for (int cluster : aligned2) {
      cas[cluster].writeCluster(row, tableDesc.columnsMapping[cluster], tag, out);
    }
    // Reserves one 2-byte slot per variable-length cluster; each holds -1 until it is patched
    // below.
    for (int i = 0; i < unaligned_var.size(); i++) {
      out.writeShort(-1);
    }
    for (int cluster : unaligned_fixed) {
      cas[cluster].writeCluster(row, tableDesc.columnsMapping[cluster], tag, out);
    }
    int i = 0;
    for (int cluster: unaligned_var) {
      cas[cluster].writeCluster(row, tableDesc.columnsMapping[cluster], tag, out);
      // The buffer length right after a variable-length cluster's data is that cluster's end
      // offset.
      unalignedOffsets[i] = out.getLength();
      i++;
    }
    // A tag byte, when given, follows all cluster data, so it lies outside every variable-length
    // cluster's range.
    if (tag >= 0) {
      out.writeByte(tag);
    }
    // getData returns the buffer's backing array, which may be longer than the row; length[0]
    // carries the valid byte count, and a later call on this accessor may write into the same
    // array.
    data = out.getData();
    length[0] = out.getLength();
    if (firstVarOffset != -1) {
      int indirectOffset = firstIndirectOffset;
      for (int j = 0; j < unalignedOffsets.length; j++) {
        // The cast keeps only the low 16 bits, so end offsets above 32767 do not fit a signed
        // slot.
        Bytes.putShort(data, indirectOffset, (short)unalignedOffsets[j]);
        indirectOffset += 2;
      }
      return data;
    } else {
      return data;
    }
  }

  public interface IndexValueComparator {
    public int compare (byte[] b1, int s1, int l1, byte[] b2, int s2, int l2);
  }

  /**
   * Compares a variable-length cluster in two rows by finding each row's data range from the
   * indirect slots; offset is the fixed data start for the first variable-length cluster, or
   * negative when the start must be read from the previous slot.
   */
  protected static class VarLenComparator implements IndexValueComparator {
    ValPair vp1 = new ValPair();
    ValPair vp2 = new ValPair();
    ClusterAccessor ca;
    int offset;
    int indirectOffset;
    int colIdx;

    VarLenComparator (int offset, int indirectOffset, ClusterAccessor ca, int colIdx) {
      this.offset = offset;
      this.indirectOffset = indirectOffset;
      this.ca = ca;
      this.colIdx = colIdx;
      if(this.offset > 0) {
      	vp1.offset = vp2.offset = this.offset; 
      }
    }

    public int compare (byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {

      vp1.data = b1; vp2.data = b2;
      if (offset < 0) {
        vp1.offset = Bytes.toShort(b1, s1 + indirectOffset - 2);
        vp2.offset = Bytes.toShort(b2, s2 + indirectOffset - 2);
      } else {
        vp1.offset = vp2.offset = offset;
      }
      // The end is the value in this cluster's own slot, so length is end minus start, both still
      // relative to the row.
      vp1.length = Bytes.toShort(b1, s1 + indirectOffset) - vp1.offset;
      vp2.length = Bytes.toShort(b2, s2 + indirectOffset) - vp2.offset;
      // slot values are relative to the row start
      vp1.offset += s1; vp2.offset += s2;
      return ca.compare(vp1, vp2, colIdx);
    }
  }

  /**
   * Compares a fixed-length cluster at the same offset in both rows; the length set in the
   * constructor stays in vp1 and vp2 for every call.
   */
  protected static class FixedLenComparator implements IndexValueComparator {
    ValPair vp1 = new ValPair();
    ValPair vp2 = new ValPair();
    ClusterAccessor ca;
    int colIdx;
    int offset;

    FixedLenComparator (int offset, int length, ClusterAccessor ca, int colIdx) {
      this.offset = offset;
      vp1.length = vp2.length = length;
      this.colIdx = colIdx;
      this.ca = ca;
    }

    public int compare (byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
      vp1.data = b1; vp1.offset = s1 + offset;
      vp2.data = b2; vp2.offset = s2 + offset;
      return ca.compare(vp1, vp2, colIdx);
    }
  }
}
