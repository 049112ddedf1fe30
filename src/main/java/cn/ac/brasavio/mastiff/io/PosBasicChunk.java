/*
 * Represents a chunk with a single position, so every count is 1 and every index other than 0
 * yields -1 or false. The chunk keeps a cursor that is 0 before the position is read and 1 after
 * it. Iterators are PosBasicIterator objects that copy the position value when they are created,
 * so later setPosition calls do not reach them.
 */
package cn.ac.brasavio.mastiff.io;

import cn.ac.brasavio.mastiff.PosChunk;
import cn.ac.brasavio.mastiff.PosChunkIterator;

/**
 * PosBasicChunk contains exactly one position.
 */
public class PosBasicChunk extends PosChunk {
  /**
   * Reported by isChunkPosSorted and passed on to chunks built by subPosChunk; isPosSorted ignores
   * it and always returns true.
   */
  protected boolean posSorted;
  int position;
  /**
   * Either 0 (position not yet read) or 1 (consumed); next moves it from 0 to 1 and reset moves it
   * back.
   */
  int curIdx;

  public PosBasicChunk(boolean isPosSorted) {
    posSorted = isPosSorted;
    curIdx = 0;
    position = 0;
  }

  @Override
  public void reset() {
    curIdx = 0;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int pos) {
    position = pos;
  }

  @Override
  public int begin() {
    return position;
  }

  @Override
  public int end() {
    return position;
  }

  @Override
  public int getCurrentIdx() {
    return curIdx;
  }

  @Override
  public int getNumPairs() {
    return 1;
  }

  @Override
  public int getPosByIdx(int idx) {
    if (idx == 0)
      return position;
    else
      return -1;
  }

  @Override
  public TYPE getType() {
    return TYPE.BASIC;
  }

  @Override
  public boolean hasNext() {
    return curIdx < 1;
  }

  @Override
  public boolean isChunkPosSorted() {
    return posSorted;
  }

  @Override
  public boolean isPosContiguous() {
    return true;
  }

  @Override
  public boolean isPosSorted() {
    return true;
  }

  @Override
  public boolean isSparse() {
    return true;
  }

  @Override
  public PosChunkIterator iterator() {
    return new PosBasicIterator(position);
  }

  /**
   * An iterator is produced only when both bounds equal the stored position; any other range
   * yields null.
   */
  @Override
  public PosChunkIterator iterator(int startPos, int endPos) {
    if (startPos == position && endPos == position)
      return new PosBasicIterator(position);
    else
      return null;
  }

  /**
   * Returns the position once, then -1 on every later call until reset.
   */
  @Override
  public int next() {
    if (curIdx < 1) {
      curIdx++;
      return position;
    }
    return -1;
  }

  @Override
  public int peek() {
    return curIdx < 1 ? position : -1;
  }

  /**
   * Only endPos becomes the new chunk's position; startPos is not read.
   */
  @Override
  public PosChunk subPosChunk(int startPos, int endPos) {
    // FIXME: right now assume the input is consistent with the chunk.
    PosBasicChunk chunk = new PosBasicChunk(posSorted);
    chunk.setPosition(endPos);
    return chunk;
  }

  /**
   * Keeps its own copy of the position and its own 0/1 cursor, independent of the chunk that
   * created it.
   */
  static class PosBasicIterator implements PosChunkIterator {
    int curIdx;
    int position;

    PosBasicIterator(int position) {
      this.position = position;
      curIdx = 0;
    }

    @Override
    public int begin() {
      return position;
    }

    @Override
    public PosChunkIterator copy() {
      return new PosBasicIterator(position);
    }

    @Override
    public PosChunkIterator copy(int startPos, int endPos) {
      if (startPos == position && endPos == position)
        return new PosBasicIterator(position);
      else
        return null;
    }

    @Override
    public int end() {
      return position;
    }

    @Override
    public int getCurrentIdx() {
      return curIdx;
    }

    @Override
    public int getNumPairs() {
      return 1;
    }

    @Override
    public int getPosByIdx(int idx) {
      if (idx == 0)
        return position;
      else
        return -1;
    }

    @Override
    public boolean hasNext() {
      if (curIdx < 1)
        return true;
      else
        return false;
    }

    @Override
    public int next() {
      if (curIdx < 1) {
        curIdx++;
        return position;
      } else
        return -1;
    }

    @Override
    public int peek() {
      return curIdx < 1 ? position : -1;
    }

    @Override
    public void reset() {
      curIdx = 0;
    }

    /**
     * Index 0 rewinds the cursor so the position can be read again; any other index fails and
     * leaves the cursor as it was.
     */
    @Override
    public boolean skipToIdx(int idx) {
      if (idx == 0) {
        curIdx = idx;
        return true;
      } else
        return false;
    }

  }
}
