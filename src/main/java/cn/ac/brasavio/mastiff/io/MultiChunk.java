/*
 * Presents a run of values stored in one byte array as a chunk with a cursor, giving each value
 * the position startPos plus its index. setBuffer must be called before reading: it binds the
 * array, the data start, an optional int index region and the count, then rewinds. Without an
 * index, every value is valueLen bytes long and values lie end to end from dataOffset. With an
 * index, entry k holds the end of value k counted as if data started at 12, so value k runs from
 * the previous entry (12 for k = 0) to entry k, each minus 12, past dataOffset. next fills the
 * reused pair and advances, while peek, begin and getPairByIdx fill the reused shadow without
 * moving the cursor; MultiChunkIterator walks the same data with its own cursor and pair objects.
 */
package cn.ac.brasavio.mastiff.io;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.ChunkIterImpl;
import cn.ac.brasavio.mastiff.ChunkIterator;
import cn.ac.brasavio.mastiff.ValPair;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class MultiChunk extends Chunk {
  int sortedCol;
  boolean isPosContinue;
  boolean isPosSorted;
  /**
   * Number of values; 0 until setBuffer, so hasNext is false on a fresh chunk.
   */
  int numValues;
  int startPos;
  int valueLen;
  byte[] buffer;
  int dataOffset;
  /**
   * Start of the index region, or 0 or below when values are fixed-length.
   */
  int indexOffset;
  ByteBuffer bb;
  IntBuffer index;
  /**
   * Cursor: the index of the next value and the byte offset where it starts.
   */
  int curIdx;
  int curItemOffset;

  public MultiChunk (int sortedCol, boolean isPosContinue, boolean isPosSorted, int valueLen) {
    this.sortedCol = sortedCol;
    this.isPosContinue = isPosContinue;
    this.isPosSorted = isPosSorted;
    this.valueLen = valueLen;
    // 0-length buffer
    pair = new ValPair();
    shadow = new ValPair();
    // In fixed-length mode these lengths are never changed, so every returned value is valueLen
    // long.
    pair.length = shadow.length = valueLen;
    buffer = null;
    numValues = 0;
    startPos = -1;
    curIdx = 0;
    curItemOffset = -1;
  }

  public void setBuffer (byte[] buf, int dataOffset, int indexOffset,
                         int numPairs, int startPos) {
    this.buffer = buf;
    this.dataOffset = dataOffset;
    this.indexOffset = indexOffset;
    this.numValues = numPairs;
    this.startPos = startPos;
    pair.data = shadow.data = buffer;
    if (indexOffset > 0) {
      // view the index region of the buffer directly as ints
      bb = ByteBuffer.wrap(buffer, indexOffset, numPairs * 4);
      // asIntBuffer uses the ByteBuffer's default big-endian order, so index entries are read as
      // 4-byte big-endian ints.
      index = bb.asIntBuffer();
    }
    reset();
  }

  @Override
  public ChunkIterator iterator () {
    return new MultiChunkIterator (this);
  }

  @Override
  public ValPair begin () {
    shadow.offset = dataOffset;
    if (indexOffset > 0) {
      // Entry 0 minus the 12 base is the first value's length.
      shadow.length = index.get(0) - 12;
    }
    shadow.pos = startPos;
    return shadow;
  }

  @Override
  public int beginPos() {
    return startPos;
  }

  @Override
  public int endPos() {
    // Positions are taken to run contiguously from startPos; 5 values starting at 100 give 104.
    return startPos + numValues - 1;
  }

  @Override
  public int getCurrentIdx() {
    return curIdx;
  }

  @Override
  public int getNumPairs() {
    return numValues;
  }

  @Override
  public ValPair getPairByIdx (int idx) {
    if ((idx< 0) || (idx >= numValues)) {
      return null;
    }
    // reuse the shadow value
    if (indexOffset == -1) {
      shadow.offset = dataOffset + idx * valueLen;
    } else {
      // Example: index entries 20, 25 and 40 give value 1 offset dataOffset + 8 and length 5, and
      // value 2 offset dataOffset + 13 and length 15.
      int prevOffset = (idx == 0)? 12 : index.get(idx - 1);
      shadow.offset = dataOffset + prevOffset - 12; // -12 is to minus int[3] offset
      shadow.length = index.get(idx) - prevOffset;
    }
    shadow.pos = idx + startPos;
    return shadow;
  }

  @Override
  public boolean hasNext () {
    if ( curIdx < numValues ) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isChunkPosSorted () {
    return true;
  }

  @Override
  public boolean isChunkValueSorted () {
    return false;
  }

  @Override
  public boolean isPosContiguous () {
    return isPosContinue;
  }

  @Override
  public boolean isPosSorted () {
    return isPosSorted;
  }

  @Override
  public boolean isSingleChunk () {
    if (numValues == 1) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isValueSorted () {
    if (sortedCol >= 0) {
      return true;
    }
    return false;
  }

  // With an index, each item's length is the difference of consecutive
  // index entries; otherwise every item is valueLen bytes long.
  @Override
  public ValPair next () {
    if (curIdx < numValues) {
      pair.offset = curItemOffset;
      pair.pos = startPos + curIdx;
      if (indexOffset > 0) {
        int prevOffset = (curIdx == 0)? 12 : index.get(curIdx - 1);
        pair.length = index.get(curIdx) - prevOffset;
        // Values in the indexed layout lie back to back, so the next one starts where this one
        // ends.
        curItemOffset += pair.length;
      } else {
        curItemOffset += valueLen;
      }
      curIdx++;
      return pair;
    } else {
      return null;
    }
  }

  @Override
  public ValPair peek() {
    if (curIdx < numValues) {
      shadow.offset = curItemOffset;
      shadow.pos = startPos + curIdx;
      if (indexOffset > 0) {
        int prevOffset = (curIdx == 0)? 12 : index.get(curIdx - 1);
        shadow.length = index.get(curIdx) - prevOffset;
      }
        
      return shadow;
    }
    return null;
  }
  
  @Override
  public void reset () {
    this.curIdx = 0;
    this.curItemOffset = dataOffset;
  }

  @Override
  public boolean skipToIdx (int idx) {
    // An index past the end parks the cursor at the end so hasNext turns false; a negative index
    // leaves the cursor where it was.
    if (idx >= numValues || idx < 0) {
      if (idx >= numValues) {
        curIdx = numValues;
      }
      return false;
    }
    this.curIdx = idx;
    if (indexOffset > 0) {
      // Value idx starts where value idx - 1 ends, which is its index entry minus the 12 base.
      this.curItemOffset = (idx == 0)? dataOffset
                                     : (dataOffset + index.get(idx - 1) - 12);
    } else {
      this.curItemOffset = dataOffset + idx * valueLen;
    }
    return true;
  }

  /**
   * Iterator with its own cursor, pair and shadow over the chunk's buffer. It always starts at
   * index 0, not at the chunk's cursor. It takes the buffer and valueLen when constructed or
   * reset, so a later setBuffer on the chunk is seen only after reset.
   */
  public static class MultiChunkIterator extends ChunkIterImpl {
    MultiChunk chunk;
    int curIdx;
    int curItemOffset;

    MultiChunkIterator (MultiChunk mc) {
      chunk = mc;
      curIdx = 0;
      pair = new ValPair();
      shadow = new ValPair();
      reset();
    }

    @Override
    public ValPair begin () {
      return chunk.begin();
    }

    @Override
    public int beginPos() {
      return chunk.startPos;
    }

    @Override
    public int endPos() {
      return chunk.endPos();
    }

    @Override
    public int getCurrentIdx() {
      return curIdx;
    }

    @Override
    public int getNumPairs() {
      return chunk.getNumPairs();
    }

    @Override
    public ValPair getPairByIdx (int idx) {
      if ((idx< 0) || (idx >= chunk.numValues)) {
        return null;
      }
      // reuse the shadow value
      if (chunk.indexOffset == -1) {
        shadow.offset = chunk.dataOffset + idx * chunk.valueLen;
      } else {
        int prevOffset = (idx == 0)? 12 : chunk.index.get(idx - 1);
        shadow.offset = chunk.dataOffset + prevOffset - 12; // -12 is to minus int[3] offset
        shadow.length =  chunk.index.get(idx) - prevOffset;
      }
      shadow.pos = idx + chunk.startPos;
      return shadow;
    }

    @Override
    public boolean hasNext () {
      if ( curIdx < chunk.numValues ) {
        return true;
      }
      return false;
    }

    @Override
    public boolean isChunkPosSorted () {
      return chunk.isChunkPosSorted();
    }

    @Override
    public boolean isChunkValueSorted () {
      return chunk.isChunkValueSorted();
    }

    @Override
    public boolean isPosContiguous () {
      return chunk.isPosContiguous();
    }

    @Override
    public boolean isPosSorted () {
      return chunk.isPosSorted();
    }

    @Override
    public boolean isSingleChunk () {
      return chunk.isSingleChunk();
    }

    @Override
    public boolean isValueSorted () {
      return chunk.isValueSorted();
    }

    @Override
    public ValPair next () {
      if (curIdx < chunk.numValues) {
        pair.offset = curItemOffset;
        pair.pos = chunk.startPos + curIdx;
        if (chunk.indexOffset > 0) {
          int prevOffset = (curIdx == 0)? 12 : chunk.index.get(curIdx - 1);
          pair.length =  chunk.index.get(curIdx) - prevOffset;
          curItemOffset += pair.length;
        } else {
          curItemOffset += chunk.valueLen;
        }
        curIdx++;
        return pair;
      } else {
        return null;
      }
    }

    @Override
    public ValPair peek() {
      if (curIdx < chunk.numValues) {
        shadow.offset = curItemOffset;
        shadow.pos = chunk.startPos + curIdx;
        if (chunk.indexOffset > 0) {
          int prevOffset = (curIdx == 0)? 12 : chunk.index.get(curIdx - 1);
          shadow.length =  chunk.index.get(curIdx) - prevOffset;
        }
        return shadow;
      }
      return null;
    }
    
    @Override
    public void reset () {
      pair.data = shadow.data = chunk.buffer;
      pair.length = shadow.length = chunk.valueLen;
      this.curIdx = 0;
      this.curItemOffset = chunk.dataOffset;
    }

    @Override
    public boolean skipToIdx (int idx) {
      // Unlike the chunk's skipToIdx, an index past the end leaves the cursor unchanged.
      if (idx >= chunk.numValues || idx < 0) {
        return false;
      }
      this.curIdx = idx;
      if (chunk.indexOffset > 0) {
        this.curItemOffset = (idx == 0)? chunk.dataOffset
                                       : (chunk.dataOffset + chunk.index.get(idx - 1) - 12);
      } else {
        this.curItemOffset = chunk.dataOffset + idx * chunk.valueLen;
      }
      return true;
    }
  }
}
