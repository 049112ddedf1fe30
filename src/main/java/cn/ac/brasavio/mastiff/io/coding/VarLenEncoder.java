package cn.ac.brasavio.mastiff.io.coding;

import cn.ac.brasavio.mastiff.ValPair;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Packs values of any length. The raw page is int numPairs, int startPos, int indexOffset, the
 * values, then at indexOffset one int per value: the page offset where the value ends (the index
 * MultiChunk reads). The page is compressed whole by algo.
 */
public class VarLenEncoder extends FixedLenEncoder {
  int[] ends = new int[64];

  public VarLenEncoder(int capacity, int startPos, Compression.Algorithm algo) {
    super(capacity, 0, startPos, algo);
  }

  @Override
  public boolean append(ValPair pair) throws IOException {
    int need = len + pair.length + 4 * (numPairs + 1);
    if (numPairs > 0 && need > capacity)
      return false;
    if (need > buf.length) {
      byte[] nbuf = new byte[need];
      System.arraycopy(buf, 0, nbuf, 0, len);
      buf = nbuf;
    }
    if (numPairs == ends.length) {
      int[] nends = new int[2 * numPairs];
      System.arraycopy(ends, 0, nends, 0, numPairs);
      ends = nends;
    }
    if (numPairs == 0)
      startPos = pair.pos;
    System.arraycopy(pair.data, pair.offset, buf, len, pair.length);
    len += pair.length;
    ends[numPairs++] = len;
    page = null;
    return true;
  }

  @Override
  public byte[] getPage() throws IOException {
    if (numPairs == 0)
      return null;
    if (page == null) {
      ByteBuffer bb = ByteBuffer.wrap(buf);
      bb.putInt(0, numPairs).putInt(4, startPos).putInt(8, len);
      for (int i = 0; i < numPairs; i++)
        bb.putInt(len + 4 * i, ends[i]);
      finish(len + 4 * numPairs);
    }
    return page;
  }
}
