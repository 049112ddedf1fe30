/*
 * Holds a chunk of positions stored in an int array, of which only the first count entries are
 * used, and walks them with its own cursor (curIdx) through next, peek and skipToPos. setBuffer
 * must be called before any other read, because begin, end and iterator all index into the array.
 * iterator() and iterator(startPos, endPos) return PosArrayIterator views that read the same array
 * and keep their own inclusive index window and cursor. Changing the buffer with setBuffer
 * therefore changes what existing iterators see.
 */
package cn.ac.brasavio.mastiff.io;

import cn.ac.brasavio.mastiff.PosChunk;
import cn.ac.brasavio.mastiff.PosChunkIterator;
import cn.ac.brasavio.mastiff.utils.Utils;

public class PosArrayChunk extends PosChunk {
  /**
   * Backing array of positions; it may be longer than count, and entries past count are never
   * read.
   */
  int[] index;
  /**
   * Number of valid positions in index; begin and end read index[count - 1], so count must be at
   * least 1 for them to work.
   */
  int count;
  int curIdx;

  @Override
  public void reset() {
    curIdx = 0;
  }

  /**
   * The array is kept by reference rather than copied, and the cursor is rewound so iteration
   * restarts at the first position.
   */
  public void setBuffer(int[] array, int anumPos) {
    index = array;
    count = anumPos;
    curIdx = 0;
  }

  public int[] getIndex() {
    return index;
  }

  public int getCount() {
    return count;
  }

  /**
   * begin and end return the first and last stored positions, e.g. index {3, 7, 9} with count 3
   * gives begin 3 and end 9.
   */
  @Override
  public int begin() {
    return index[0];
  }

  @Override
  public int end() {
    return index[count - 1];
  }

  @Override
  public int getCurrentIdx() {
    return curIdx;
  }

  @Override
  public int getNumPairs() {
    return count;
  }

  @Override
  public int getPosByIdx(int idx) {
    if (idx >= 0 && idx < count)
      return index[idx];
    else
      return -1;
  }

  @Override
  public TYPE getType() {
    return TYPE.ARRAY;
  }

  @Override
  public boolean hasNext() {
    if (curIdx < count)
      return true;
    else
      return false;
  }

  @Override
  public boolean isChunkPosSorted() {
    return true;
  }

  @Override
  public boolean isPosContiguous() {
    return false;
  }

  @Override
  public boolean isPosSorted() {
    return true;
  }

  @Override
  public boolean isSparse() {
    return false;
  }

  /**
   * The window covers every valid entry, indices 0 to count - 1 inclusive.
   */
  @Override
  public PosChunkIterator iterator() {
    return new PosArrayIterator(this, 0, count - 1);
  }

  /**
   * Returns null when the requested positions fall outside [index[0], index[count - 1]], when
   * endPos < startPos, or when the indices found by Utils.findGT and Utils.findLT cross; otherwise
   * the iterator spans those indices inclusively.
   */
  @Override
  public PosChunkIterator iterator(int startPos, int endPos) {
    if (startPos < index[0] || endPos > index[count - 1]
        || endPos < startPos) return null;
    int startIdx = Utils.findGT(index, 0, count, startPos);
    int endIdx = Utils.findLT(index, 0, count, endPos);
    if (endIdx < startIdx) return null;
    return new PosArrayIterator(this, startIdx, endIdx);
  }

  @Override
  public int next() {
    if (curIdx < 0 || curIdx >= count) return -1;
    return index[curIdx++];
  }

  @Override
  public int peek() {
    if (curIdx < 0 || curIdx >= count) return -1;
    return index[curIdx];
  }

  /**
   * Positions outside the stored range leave the cursor unchanged and return false; otherwise the
   * cursor moves to the index Utils.findGT returns for pos.
   */
  @Override
  public boolean skipToPos(int pos) {
    if (pos < index[0] || pos > index[count - 1]) return false;
    curIdx = Utils.findGT(index, 0, count, pos);
    return true;
  }

  @Override
  public PosChunk subPosChunk(int startPos, int endPos) {
    throw new UnsupportedOperationException();
  }

  /**
   * Iterates the inclusive index window startIdx..endIdx of a chunk, reading chunk.index directly,
   * so it needs no copy of the data.
   */
  static class PosArrayIterator implements PosChunkIterator {
    PosArrayChunk chunk;
    int startIdx;
    int endIdx;
    int curIdx;

    public PosArrayIterator(PosArrayChunk chunk, int startIndex, int endIndex) {
      this.chunk = chunk;
      startIdx = startIndex;
      endIdx = endIndex;
      curIdx = startIdx;
    }

    @Override
    public int begin() {
      return chunk.index[startIdx];
    }

    @Override
    public PosChunkIterator copy() {
      return new PosArrayIterator(chunk, startIdx, endIdx);
    }

    @Override
    public PosChunkIterator copy(int startPos, int endPos) {
      return chunk.iterator(startPos, endPos);
    }

    @Override
    public int end() {
      return chunk.index[endIdx];
    }

    /**
     * Indices exposed by this iterator are relative to the window, e.g. startIdx 2 with curIdx 3
     * reports 1.
     */
    @Override
    public int getCurrentIdx() {
      return curIdx - startIdx;
    }

    @Override
    public int getNumPairs() {
      return endIdx - startIdx + 1;
    }

    @Override
    public int getPosByIdx(int idx) {
      return chunk.index[startIdx + idx];
    }

    @Override
    public boolean hasNext() {
      if (curIdx <= endIdx)
        return true;
      else
        return false;
    }

    @Override
    public int next() {
      if (curIdx < startIdx || curIdx > endIdx) return -1;
      return chunk.index[curIdx++];
    }

    @Override
    public int peek() {
      if (curIdx < startIdx || curIdx > endIdx) return -1;
      return chunk.index[curIdx];
    }

    @Override
    public void reset() {
      curIdx = startIdx;
    }

    /**
     * idx is window-relative: with startIdx 2 and endIdx 4, idx 0..2 is accepted and idx 1 puts
     * the cursor on array index 3.
     */
    @Override
    public boolean skipToIdx(int idx) {
      if (idx < 0 || idx > (endIdx - startIdx)) return false;
      curIdx = startIdx + idx;
      return true;
    }

  }

}
