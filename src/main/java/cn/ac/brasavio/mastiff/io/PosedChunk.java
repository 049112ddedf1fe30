/*
 * Selects value pairs out of a chunk by position: a PosChunkIterator supplies positions, and each
 * one is turned into an index into the ChunkIterator by subtracting startPos, the chunk's first
 * position. setChunk or setChunkIterator and setPosIterator must both be called before reads,
 * because every accessor uses both. Counts, indices and bounds come from the position iterator,
 * while the sort and single-chunk flags come from the chunk iterator. PosedChunkIter gives each
 * caller its own copy of the position iterator but shares this object's chunk iterator and
 * startPos.
 */
package cn.ac.brasavio.mastiff.io;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.ChunkIterImpl;
import cn.ac.brasavio.mastiff.ChunkIterator;
import cn.ac.brasavio.mastiff.PosChunkIterator;
import cn.ac.brasavio.mastiff.ValPair;

/**
 * An interface that combines chunk and position abstraction.
 */
public class PosedChunk extends Chunk {
  /*
   * posIter is a iterator of position. posIter and chunkIter is synchronized,
   * so next and peek call of posIter and chunkIter returns corresponding
   * <valuepair, position> pair.
   */
  protected PosChunkIterator posIter;
  protected ChunkIterator chunkIter = null;

  /* startPos is a mock position of chunk boundary */
  protected int startPos;

  public PosedChunk() {
    super();
    posIter = null;
  }

  public void setChunk(Chunk c) {
    setChunkIterator(c);
  }

  /**
   * startPos is taken from the chunk's beginPos at this moment, e.g. 100, so a position of 103
   * later reads pair index 3.
   */
  public void setChunkIterator(ChunkIterator c) {
    chunkIter = c;
    startPos = chunkIter.beginPos();
  }

  public void setPosIterator(PosChunkIterator p) {
    posIter = p;
  }

  public PosChunkIterator getPosIterator() {
    return posIter;
  }

  @Override
  public ChunkIterator iterator() {
    return new PosedChunkIter(this);
  }

  /**
   * Translates the first selected position into the chunk's pair index.
   */
  @Override
  public ValPair begin() {
    return chunkIter.getPairByIdx(posIter.begin() - startPos);
  }

  @Override
  public int beginPos() {
    return posIter.begin();
  }

  @Override
  public int endPos() {
    return posIter.end();
  }

  @Override
  public int getCurrentIdx() {
    return posIter.getCurrentIdx();
  }

  @Override
  public int getNumPairs() {
    return posIter.getNumPairs();
  }

  /**
   * idx counts selected positions, not chunk pairs: it goes through posIter.getPosByIdx first and
   * then through the startPos offset.
   */
  @Override
  public ValPair getPairByIdx(int idx) {
    return chunkIter.getPairByIdx(posIter.getPosByIdx(idx) - startPos);
  }

  @Override
  public boolean hasNext() {
    return posIter.hasNext();
  }

  @Override
  public boolean isChunkPosSorted() {
    return chunkIter.isChunkPosSorted();
  }

  @Override
  public boolean isChunkValueSorted() {
    return chunkIter.isChunkValueSorted();
  }

  @Override
  public boolean isPosContiguous() {
    return false;
  }

  @Override
  public boolean isPosSorted() {
    return chunkIter.isPosSorted();
  }

  @Override
  public boolean isSingleChunk() {
    return chunkIter.isSingleChunk();
  }

  @Override
  public boolean isValueSorted() {
    return chunkIter.isValueSorted();
  }

  /**
   * Advances only the position iterator; chunkIter is read by index, so its own cursor is not
   * moved.
   */
  @Override
  public ValPair next() {
    return chunkIter.getPairByIdx(posIter.next() - startPos);
  }

  @Override
  public ValPair peek() {
    return chunkIter.getPairByIdx(posIter.peek() - startPos);
  }

  /**
   * Both cursors are rewound, so the chunk iterator and the position iterator restart together.
   */
  @Override
  public void reset() {
    chunkIter.reset();
    posIter.reset();
  }

  @Override
  public boolean skipToIdx(int idx) {
    return posIter.skipToIdx(idx);
  }

  /**
   * An iterator over the same selection whose position cursor is independent of the chunk's and of
   * other iterators.
   */
  static class PosedChunkIter extends ChunkIterImpl {
    PosChunkIterator posIter;
    PosedChunk posedChunk;


    /**
     * Copies posIter at construction, so setPosIterator must already have been called; later
     * changes to the chunk's posIter do not reach this copy.
     */
    public PosedChunkIter(PosedChunk c) {
      posedChunk = c;
      posIter = posedChunk.posIter.copy();

    }

    @Override
    public ValPair begin() {
      return posedChunk.begin();
    }

    @Override
    public int beginPos() {
      return posedChunk.beginPos();
    }

    @Override
    public int endPos() {
      return posedChunk.endPos();
    }

    @Override
    public int getCurrentIdx() {
      return posIter.getCurrentIdx();
    }

    @Override
    public int getNumPairs() {
      return posIter.getNumPairs();
    }

    /**
     * Index lookups go through the chunk's own posIter rather than this copy, so they do not touch
     * this iterator's cursor.
     */
    @Override
    public ValPair getPairByIdx(int idx) {
      return posedChunk.getPairByIdx(idx);
    }

    @Override
    public boolean hasNext() {
      return posIter.hasNext();
    }

    @Override
    public boolean isChunkPosSorted() {
      return posedChunk.isChunkPosSorted();
    }

    @Override
    public boolean isChunkValueSorted() {
      return posedChunk.isChunkValueSorted();
    }

    @Override
    public boolean isPosContiguous() {
      return posedChunk.isPosContiguous();
    }

    @Override
    public boolean isPosSorted() {
      return posedChunk.isPosSorted();
    }

    @Override
    public boolean isSingleChunk() {
      return posedChunk.isSingleChunk();
    }

    @Override
    public boolean isValueSorted() {
      return posedChunk.isValueSorted();
    }

    @Override
    public ValPair next() {
      return posedChunk.chunkIter
          .getPairByIdx(posIter.next() - posedChunk.startPos);
    }

    @Override
    public ValPair peek() {
      return posedChunk.chunkIter.getPairByIdx(posIter.peek() - posedChunk.startPos);
    }

    /**
     * Rewinds only this iterator's position copy; the shared chunk iterator is left untouched.
     */
    @Override
    public void reset() {
      posIter.reset();
    }

    @Override
    public boolean skipToIdx(int idx) {
      return posIter.skipToIdx(idx);
    }

  }
}
