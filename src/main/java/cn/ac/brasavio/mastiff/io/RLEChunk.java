/*
 * Presents one run-length run (a single value repeated over consecutive positions) as a Chunk,
 * numbering the run's pairs 0..numReps-1 and turning index i into position startPos + i. The chunk
 * and the run share one ValPair, so begin, next, peek and getPairByIdx only set its pos before
 * returning it, and callers must copy it if they need to keep it. The chunk keeps its own cursor,
 * curIdx. Each RLEChunkIterator keeps a separate cursor over a sub-range of positions. A run must
 * be attached, by the two-argument constructor or by setTriple, before any method that reads the
 * triple is called.
 */
package cn.ac.brasavio.mastiff.io;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.ChunkIterImpl;
import cn.ac.brasavio.mastiff.ChunkIterator;
import cn.ac.brasavio.mastiff.ValPair;

/**
 * A Chunk backend by a RLETriple
 * 
 */

public class RLEChunk extends Chunk {
  /**
   * The run behind this chunk; it stays null after the one-argument constructor until setTriple is
   * called, and methods that read it throw NullPointerException until then.
   */
  protected RLETriple triple;
  protected int curIdx; // current position for next

  /**
   * Only its sign matters: isValueSorted reports true when it is zero or more.
   */
  int sortedCol; // >=0 indicates true;

  public RLEChunk(int sortedCol_) {
    sortedCol = sortedCol_;
    triple = null;
    curIdx = 0;
    pair = new ValPair();
  }

  public RLEChunk(RLETriple triple_, int sortedCol_) {
    sortedCol = sortedCol_;
    triple = triple_;
    curIdx = 0;
    // This is the same object as triple.pair, so setting pair.pos here also changes the triple's
    // pair.
    pair = triple.pair;
  }

  public void setTriple(RLETriple triple_) {
    triple = triple_;
    pair = triple.pair;
    // Rewinding the cursor makes next() start at the first position of the new run.
    curIdx = 0;
  }

  public RLETriple getTriple() {
    return triple;
  }

  @Override
  public ChunkIterator iterator() {
    return new RLEChunkIterator(this, triple.startPos, triple.numReps);
  }

  /**
   * The bounds are inclusive absolute positions; for a run at 100 with 5 reps (100..104),
   * iterator(101,103) yields 3 pairs starting at 101, while iterator(101,105) returns null.
   */
  public ChunkIterator iterator(int startPos, int endPos) {
    if (startPos > endPos || startPos < triple.startPos
        || endPos >= triple.startPos + triple.numReps)
      return null;
    return new RLEChunkIterator(this, startPos, endPos - startPos + 1);
  }

  @Override
  public ValPair begin() {
    pair.pos = triple.startPos;
    return pair;
  }

  @Override
  public int beginPos() {
    return triple.startPos;
  }

  @Override
  public int endPos() {
    return (triple.startPos + triple.numReps - 1);
  }

  @Override
  public int getCurrentIdx() {
    return curIdx;
  }

  @Override
  public int getNumPairs() {
    return triple.numReps;
  }

  @Override
  public ValPair getPairByIdx(int idx) {
    if (idx < triple.numReps && idx >= 0) {
      // The index is relative to the run; index 2 of a run starting at 100 gives pos 102.
      pair.pos = idx + triple.startPos;
      return pair;
    }
    return null;
  }

  @Override
  public boolean hasNext() {
    if (curIdx < triple.numReps)
      return true;
    return false;
  }

  /**
   * A single run has one value over contiguous positions, so the sort and contiguity checks here
   * return true without looking at data.
   */
  @Override
  public boolean isChunkPosSorted() {
    return true;
  }

  @Override
  public boolean isChunkValueSorted() {
    return true;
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
  public boolean isSingleChunk() {
    return true;
  }

  @Override
  public boolean isValueSorted() {
    if (sortedCol >= 0)
      return true;
    return false;
  }

  @Override
  public ValPair next() {
    if (curIdx < triple.numReps) {
      pair.pos = curIdx + triple.startPos;
      curIdx++;
      return pair;
    }
    return null;
  }

  @Override
  public ValPair peek() {
    if (curIdx < triple.numReps) {
      pair.pos = curIdx + triple.startPos;
      return pair;
    }
    return null;
  }

  @Override
  public void reset() {
    curIdx = 0;
  }

  @Override
  public boolean skipToIdx(int idx) {
    // This takes an index within the run, not an absolute position.
    if (idx < triple.numReps && idx >= 0) {
      curIdx = idx;
      return true;
    }
    return false;
  }

  /**
   * Walks part of a chunk with its own cursor and its own pair and shadow objects, made from the
   * chunk's pair with copy, so iterating does not move the chunk's curIdx or its shared pair.
   */
  static class RLEChunkIterator extends ChunkIterImpl {
    RLEChunk chunk;
    int curIdx;
    int start;
    int numReps;

    RLEChunkIterator(RLEChunk blk, int start, int numReps) {
      chunk = blk;
      curIdx = 0;
      this.start = start;
      this.numReps = numReps;
      pair = new ValPair();
      shadow = new ValPair();
      pair.copy(blk.pair);
      shadow.copy(blk.pair);
    }

    @Override
    public ValPair begin() {
      // Turns the absolute start back into a chunk index; the result is the chunk's shared pair,
      // not this iterator's.
      return chunk.getPairByIdx(start - chunk.triple.startPos);
    }

    @Override
    public int beginPos() {
      return start;
    }

    @Override
    public int endPos() {
      return start + numReps - 1;
    }

    @Override
    public int getCurrentIdx() {
      return curIdx;
    }

    @Override
    public int getNumPairs() {
      return numReps;
    }

    @Override
    public ValPair getPairByIdx(int idx) {
      // The index is relative to this iterator's start, and the result is the shadow, so it leaves
      // the pair returned by next untouched.
      if (idx < numReps && idx >= 0) {
        shadow.pos = start + idx;
        return shadow;
      }
      return null;
    }

    @Override
    public boolean hasNext() {
      if (curIdx < numReps)
        return true;
      return false;
    }

    @Override
    public boolean isChunkPosSorted() {
      return chunk.isChunkPosSorted();
    }

    @Override
    public boolean isChunkValueSorted() {
      return chunk.isChunkValueSorted();
    }

    @Override
    public boolean isPosContiguous() {
      return chunk.isPosContiguous();
    }

    @Override
    public boolean isPosSorted() {
      return chunk.isPosSorted();
    }

    @Override
    public boolean isSingleChunk() {
      return chunk.isSingleChunk();
    }

    @Override
    public boolean isValueSorted() {
      return chunk.isValueSorted();
    }

    @Override
    public ValPair next() {
      if (curIdx < numReps) {
        // Offset and length are read from the run's pair again on every call, so the returned pair
        // follows that pair's current value.
        pair.offset = chunk.triple.pair.offset;
        pair.length = chunk.triple.pair.length;
        pair.pos = curIdx + start;
        curIdx++;
        return pair;
      }
      return null;
    }

    @Override
    public ValPair peek() {
      if (curIdx < numReps) {
        // Peek fills the shadow, so it does not change the pair last returned by next.
        shadow.pos = curIdx + start;
        return shadow;
      }
      return null;
    }

    @Override
    public void reset() {
      curIdx = 0;
    }

    @Override
    public boolean skipToIdx(int idx) {
      if (idx < numReps && idx >= 0) {
        curIdx = idx;
        return true;
      }
      return false;
    }
  }
}
