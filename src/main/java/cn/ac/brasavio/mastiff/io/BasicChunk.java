/*
 * Presents a single ValPair as a chunk of exactly one value, so code that walks chunks can treat a
 * lone value like a multi-value chunk. The chunk keeps a cursor curPos that is 0 before the value
 * is read and 1 after; next, peek and hasNext all test it, and reset or skipToIdx(0) move it back
 * to 0. iterator() returns a BasicChunkIterator that starts from the chunk's cursor at that moment
 * and then advances its own. The iterator still reads the chunk's current pair, so setValue after
 * creating an iterator changes what it returns.
 */
package cn.ac.brasavio.mastiff.io;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.ChunkIterImpl;
import cn.ac.brasavio.mastiff.ChunkIterator;
import cn.ac.brasavio.mastiff.ValPair;

public class BasicChunk extends Chunk {
  /**
   * 0 means the value has not been taken yet; 1 means it has.
   */
  int curPos;
  int sortedCol;
  boolean isPosContinue;
  boolean isPosSorted;
  public BasicChunk (int sortedCol, boolean isPosContinue, boolean isPosSorted, ValPair pair) {
    this.pair = pair;
    this.sortedCol = sortedCol;
    this.isPosContinue = isPosContinue;
    this.isPosSorted = isPosSorted;
    curPos = 0; // i.e. "begin"
  }

  public void setValue(ValPair value) {
    this.pair = value;
  }

  @Override
  public ValPair begin () {
    return pair;
  }

  /**
   * With one value, the first and last positions are both that value's pos.
   */
  @Override
  public int beginPos() {
    return pair.pos;
  }

  @Override
  public int endPos() {
    return pair.pos;
  }

  @Override
  public int getCurrentIdx() {
    return curPos;
  }

  @Override
  public int getNumPairs() {
    return 1;
  }

  @Override
  public ValPair getPairByIdx (int idx) {
    return (idx == 0)? pair : null;
  }

  @Override
  public boolean hasNext () {
    if (curPos < 1) {
      return true;
    }
    return false;
  }

  @Override 
  public boolean isChunkPosSorted () {
    return true;
  }

  @Override
  public boolean isChunkValueSorted() {
    return true;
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
    return true;
  }

  /**
   * Value sorting depends only on whether a sorted column index is set; a negative sortedCol means
   * none.
   */
  @Override
  public boolean isValueSorted() {
    if (sortedCol >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Hands out the wrapped pair once; further calls return null until reset or skipToIdx(0).
   */
  @Override
  public ValPair next () {
    if (curPos < 1) {
      curPos = 1;
      return pair;
    }
    return null;
  }

  @Override
  public ValPair peek() {
    return (curPos < 1) ? pair : null;
  }
  
  @Override
  public void reset () {
    curPos = 0;
  }

  /**
   * Only index 0 exists, so any other index fails and leaves the cursor unchanged, while index 0
   * rewinds.
   */
  @Override
  public boolean skipToIdx (int idx) {
    if (idx != 0) {
      return false;
    } else {
      curPos = idx;
      return true;
    }
  }

  @Override
  public ChunkIterator iterator () {
    return new BasicChunkIterator (this);
  }

  public static class BasicChunkIterator extends ChunkIterImpl {
    BasicChunk chunk;
    int curPos;

    public BasicChunkIterator (BasicChunk bc) {
      chunk = bc;
      curPos = bc.curPos;
    }

    @Override
    public ValPair begin () {
      return chunk.begin();
    }

    @Override
    public int beginPos() {
      return chunk.pair.pos;
    }

    @Override
    public int endPos() {
      return chunk.endPos();
    }

    @Override
    public int getCurrentIdx() {
      return curPos;
    }

    @Override
    public int getNumPairs() {
      return chunk.getNumPairs();
    }

    /**
     * The iterator does not support indexed lookup, unlike the chunk, whose getPairByIdx returns
     * the pair for index 0.
     */
    @Override
    public ValPair getPairByIdx (int idx) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasNext () {
      if (curPos < 1) {
        return true;
      }
      return false;
    }

    @Override 
    public boolean isChunkPosSorted () {
      return chunk.isChunkPosSorted();
    }

    @Override
    public boolean isChunkValueSorted() {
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
    public boolean isValueSorted() {
      return chunk.isValueSorted();
    }

    @Override
    public ValPair next () {
      if (curPos < 1) {
        curPos = 1;
        return chunk.pair;
      }
      return null;
    }

    @Override
    public ValPair peek() {
      return (curPos < 1) ? chunk.pair : null;
    }
    
    @Override
    public void reset () {
      curPos = 0;
    }

    @Override
    public boolean skipToIdx (int idx) {
      if (idx != 0) {
        return false;
      } else {
        curPos = idx;
        return true;
      }
    }
  }
}
