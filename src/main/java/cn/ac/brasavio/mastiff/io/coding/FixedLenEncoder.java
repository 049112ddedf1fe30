package cn.ac.brasavio.mastiff.io.coding;

import cn.ac.brasavio.mastiff.ValPair;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.io.DataOutputBuffer;

/**
 * Packs values of one length back to back. The raw page is int numPairs, int startPos (the pos of
 * the first pair), int -1 (no index), then the values; it is compressed whole by algo. RLE pages
 * use it with valueLen = value length + 8, each value ending in int start, int reps.
 */
public class FixedLenEncoder implements Encoder {
  static final int HEADER = 12;

  int capacity;
  int valueLen;
  int startPos;
  Compression.Algorithm algo;
  byte[] buf;
  int len;
  int numPairs;
  byte[] page;
  int pageLen;
  DataOutputBuffer compressed = new DataOutputBuffer();

  public FixedLenEncoder(int capacity, int valueLen, int startPos,
      Compression.Algorithm algo) {
    this.capacity = capacity;
    this.valueLen = valueLen;
    this.startPos = startPos;
    this.algo = algo;
    // the first value of a page always fits
    buf = new byte[Math.max(capacity, HEADER + valueLen)];
    reset();
  }

  @Override
  public void reset() {
    len = HEADER;
    numPairs = 0;
    page = null;
    pageLen = 0;
  }

  @Override
  public boolean append(ValPair pair) throws IOException {
    if (numPairs > 0 && len + valueLen > capacity)
      return false;
    if (numPairs == 0)
      startPos = pair.pos;
    System.arraycopy(pair.data, pair.offset, buf, len, valueLen);
    len += valueLen;
    numPairs++;
    page = null;
    return true;
  }

  @Override
  public byte[] getPage() throws IOException {
    if (numPairs == 0)
      return null;
    if (page == null) {
      ByteBuffer.wrap(buf).putInt(0, numPairs).putInt(4, startPos).putInt(8, -1);
      finish(len);
    }
    return page;
  }

  /**
   * Makes the raw page buf[0, rawLen) the finished page.
   */
  void finish(int rawLen) throws IOException {
    if (Compression.isCompressed(algo)) {
      Compression.compress(buf, rawLen, compressed);
      page = compressed.getData();
      pageLen = compressed.getLength();
    } else {
      page = buf;
      pageLen = rawLen;
    }
  }

  @Override
  public int getPageLen() {
    return pageLen;
  }
}
