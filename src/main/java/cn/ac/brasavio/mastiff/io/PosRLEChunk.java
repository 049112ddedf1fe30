/*
 * Describes a run of contiguous positions by a start position and a count held in an RLETriple, so
 * position i is start + i and nothing is stored per position. The chunk keeps its own cursor, and
 * PosRLEIterator keeps a separate start, count and cursor. Ranged iterators and sub-chunks are
 * built straight from the given bounds as a new run of length endPos - startPos + 1.
 */
package cn.ac.brasavio.mastiff.io;

import cn.ac.brasavio.mastiff.PosChunk;
import cn.ac.brasavio.mastiff.PosChunkIterator;
import cn.ac.brasavio.mastiff.ValPair;

/**
 * PosRLEChunk is a Run Length Encoded chunk that represents a set of
 * continuous position the interface of PosChunk
 */
public class PosRLEChunk extends PosChunk {
  /**
   * Supplies startPos and numReps for every method; the ValPair passed to setTriple is stored in
   * it but not read here.
   */
  RLETriple mockedTriple;
  int curIdx = 0;

  public static class PosRLEIterator implements PosChunkIterator {
    int start;
    int numReps;
    int curIdx;

    PosRLEIterator(int s, int n) {
      start = s;
      numReps = n;
      curIdx = 0;
    }

    @Override
    public PosChunkIterator copy() {
      return new PosRLEIterator(start, numReps);
    }

    /**
     * Builds a run from the given bounds alone, e.g. 5 to 8 gives start 5 and numReps 4; this
     * iterator's own range is not consulted.
     */
    @Override
    public PosChunkIterator copy(int startPos, int endPos) {
      return new PosRLEIterator(startPos, endPos - startPos + 1);
    }

    @Override
    public int begin() {
      return start;
    }

    @Override
    public int end() {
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
    public int getPosByIdx(int idx) {
      if (idx < 0 || idx >= numReps)
        return -1;
      else
        return start + idx;
    }

    @Override
    public boolean hasNext() {
      if (curIdx < numReps)
        return true;
      else
        return false;

    }

    /**
     * Computes start + curIdx without checking numReps, so hasNext decides when iteration stops.
     */
    @Override
    public int next() {
      int pos = start + curIdx;
      curIdx++;
      return pos;
    }

    @Override
    public int peek() {
      return start + curIdx;
    }

    @Override
    public void reset() {
      curIdx = 0;
    }

    @Override
    public boolean skipToIdx(int idx) {
      if (idx < 0 || idx >= numReps)
        return false;
      else {

        curIdx = idx;
        return true;
      }
    }

  }

  @Override
  public void reset() {
    curIdx = 0;
  }

  /**
   * The default triple describes one position, 0, until setTriple replaces it.
   */
  public PosRLEChunk() {
    mockedTriple = new RLETriple(null, 0, 1);
    curIdx = 0;
  }

  /**
   * Rewinds the cursor, since the previous index means nothing in the new run.
   */
  public void setTriple(ValPair v, int start, int numReps) {
    mockedTriple.setTriple(v, start, numReps);
    curIdx = 0;
  }

  @Override
  public int begin() {
    return mockedTriple.startPos;
  }

  @Override
  public int end() {
    return mockedTriple.startPos + mockedTriple.numReps - 1;
  }

  @Override
  public int getCurrentIdx() {
    return curIdx;
  }

  @Override
  public int getNumPairs() {
    return mockedTriple.numReps;
  }

  @Override
  public int getPosByIdx(int idx) {
    if (idx < 0 || idx >= mockedTriple.numReps)
      return -1;
    else
      return idx + mockedTriple.startPos;
  }

  @Override
  public TYPE getType() {
    return TYPE.RLE;
  }

  @Override
  public boolean hasNext() {
    if (curIdx < mockedTriple.numReps)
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
    return true;
  }

  @Override
  public boolean isPosSorted() {
    return true;
  }

  @Override
  public boolean isSparse() {
    return false;
  }

  @Override
  public PosChunkIterator iterator() {
    return new PosRLEIterator(mockedTriple.startPos, mockedTriple.numReps);
  }

  /**
   * Like PosRLEIterator.copy, the new iterator comes from the bounds alone, e.g. 2 to 4 yields
   * positions 2, 3, 4.
   */
  @Override
  public PosChunkIterator iterator(int startPos, int endPos) {
    return new PosRLEIterator(startPos, endPos - startPos + 1);
  }

  @Override
  public int next() {
    int pos = curIdx + mockedTriple.startPos;
    curIdx++;
    return pos;
  }

  @Override
  public int peek() {
    return curIdx + mockedTriple.startPos;
  }

  /**
   * The valid range is startPos inclusive to startPos + numReps exclusive; e.g. startPos 10,
   * numReps 5 and pos 12 put the cursor at index 2, while pos 15 returns false.
   */
  @Override
  public boolean skipToPos(int pos) {
    if (pos < mockedTriple.startPos
        || pos >= mockedTriple.startPos + mockedTriple.numReps)
      return false;
    else {

      curIdx = pos - mockedTriple.startPos;
      return true;
    }
  }

  /**
   * The sub-chunk carries no ValPair, only the run from startPos to endPos inclusive.
   */
  @Override
  public PosChunk subPosChunk(int startPos, int endPos) {
    PosRLEChunk chunk = new PosRLEChunk();
    chunk.setTriple(null, startPos, endPos - startPos + 1);
    return chunk;
  }

}
