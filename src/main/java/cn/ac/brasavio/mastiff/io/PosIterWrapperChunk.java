/*
 * Presents any PosChunkIterator as a PosChunk by forwarding cursor and lookup calls to it.
 * reset(PosChunkIterator) must run first, since every forwarding method reads iter. It also
 * records a TYPE matching the iterator's runtime class, falling back to ITERATOR for other
 * classes. iterator and subPosChunk work on copies, so the wrapped iterator's cursor is left where
 * it was.
 */
package cn.ac.brasavio.mastiff.io;

import cn.ac.brasavio.mastiff.PosChunk;
import cn.ac.brasavio.mastiff.PosChunkIterator;

/**
 * PosIterWrapperChunk is a position chunk interface which calls back all
 * the method to PosChunkIterator.
 */
public class PosIterWrapperChunk extends PosChunk {

  PosChunkIterator iter;
  TYPE type;

  /**
   * Stores the iterator by reference and sets type by checking it against the known iterator
   * classes in turn.
   */
  public void reset(PosChunkIterator iter) {
    this.iter = iter;
    if (iter instanceof PosRLEChunk.PosRLEIterator) {
      type = TYPE.RLE;
    } else if (iter instanceof PosBasicChunk.PosBasicIterator) {
      type = TYPE.BASIC;
    } else if (iter instanceof PosArrayChunk.PosArrayIterator) {
      type = TYPE.ARRAY;
    } else {
      type = TYPE.ITERATOR;
    }
  }

  @Override
  public int begin() {
    return iter.begin();
  }

  @Override
  public int end() {
    return iter.end();
  }

  @Override
  public int getCurrentIdx() {
    return iter.getCurrentIdx();
  }

  @Override
  public int getNumPairs() {
    return iter.getNumPairs();
  }

  @Override
  public int getPosByIdx(int idx) {
    return iter.getPosByIdx(idx);
  }

  @Override
  public TYPE getType() {
    return type;
  }

  @Override
  public boolean hasNext() {
    return iter.hasNext();
  }

  @Override
  public boolean isChunkPosSorted() {
    return true;
  }

  /**
   * Only wrapped RLE iterators report contiguous positions, since RLE positions run start, start +
   * 1, and so on.
   */
  @Override
  public boolean isPosContiguous() {
    if (type == TYPE.RLE)
      return true;
    else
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
   * Copies and rewinds the iterator, so callers start from the beginning without moving this
   * chunk's cursor.
   */
  @Override
  public PosChunkIterator iterator() {
    PosChunkIterator iter = this.iter.copy();
    iter.reset();
    return iter;
  }

  /**
   * copy(startPos, endPos) may return null (the basic and array iterators do for ranges they
   * cannot cover), and null is passed back without a reset.
   */
  @Override
  public PosChunkIterator iterator(int startPos, int endPos) {
    PosChunkIterator iter = this.iter.copy(startPos, endPos);
    if (iter != null)
      iter.reset();
    return iter;
  }

  @Override
  public int next() {
    return iter.next();
  }

  @Override
  public int peek() {
    return iter.peek();
  }

  @Override
  public void reset() {
    iter.reset();
  }

  /**
   * The new chunk wraps whatever iterator(startPos, endPos) returns, including null.
   */
  @Override
  public PosChunk subPosChunk(int startPos, int endPos) {
    PosIterWrapperChunk chunk = new PosIterWrapperChunk();
    chunk.reset(iterator(startPos, endPos));
    return chunk;
  }

}
