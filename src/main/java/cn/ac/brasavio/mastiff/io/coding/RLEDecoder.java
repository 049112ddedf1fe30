/*
 * Walks a page of runs with the cursor cur, which nextChunk and skipToPos advance and the reset
 * methods zero. Each run's end offset comes either from arithmetic on fixed lengths or from the
 * page's index, and the run's start and repeat count are the last 8 bytes before that end.
 * getChunkByPosition and begin, end, beginPos and endPos ignore cur.
 */
package cn.ac.brasavio.mastiff.io.coding;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.io.RLEChunk;
import cn.ac.brasavio.mastiff.io.RLETriple;
import cn.ac.brasavio.mastiff.utils.Bytes;

import java.io.IOException;

/**
 * Reads an uncompressed page of runs, as FixedLenEncoder (valueLen + 8 bytes each) or
 * VarLenEncoder (valueLen -1) wrote them: each run is the value, int start, int reps. nextChunk
 * gives one new RLEChunk per run.
 */
public class RLEDecoder implements Decoder {
  int sortedCol;
  int valueLen;
  byte[] buf;
  int numRuns;
  int indexOffset;
  int cur;

  public RLEDecoder(int sortedCol, int valueLen) {
    this.sortedCol = sortedCol;
    this.valueLen = valueLen;
  }

  @Override
  public void reset(byte[] buf, int bufLen, int numPairs) throws IOException {
    this.buf = buf;
    numRuns = Bytes.toInt(buf, 0);
    indexOffset = Bytes.toInt(buf, 8);
    cur = 0;
  }

  @Override
  public void reset() {
    // buf is kept, but hasNextChunk becomes false.
    numRuns = 0;
    cur = 0;
  }

  /** Offset where run i ends. */
  private int runEnd(int i) {
    if (indexOffset == -1)
      return FixedLenEncoder.HEADER + (i + 1) * (valueLen + 8);
    // An index entry is the offset where that run's bytes end.
    return Bytes.toInt(buf, indexOffset + 4 * i);
  }

  private int runStart(int i) {
    return Bytes.toInt(buf, runEnd(i) - 8);
  }

  private int runReps(int i) {
    return Bytes.toInt(buf, runEnd(i) - 4);
  }

  private RLETriple triple(int i) {
    ValPair vp = new ValPair();
    vp.data = buf;
    vp.offset = i == 0 ? FixedLenEncoder.HEADER : runEnd(i - 1);
    // The value fills everything before the trailing start and repeat count.
    vp.length = runEnd(i) - 8 - vp.offset;
    vp.pos = runStart(i);
    return new RLETriple(vp, vp.pos, runReps(i));
  }

  @Override
  public byte[] getBuffer() {
    return buf;
  }

  @Override
  public int getBufferLen() {
    return buf == null ? 0 : buf.length;
  }

  @Override
  public boolean hasNextChunk() {
    return cur < numRuns;
  }

  @Override
  public Chunk nextChunk() throws IOException {
    if (cur >= numRuns)
      return null;
    return new RLEChunk(triple(cur++), sortedCol);
  }

  @Override
  public Chunk getChunkByPosition(int pos) throws IOException {
    for (int i = 0; i < numRuns; i++) {
      // A run covers [start, start + reps).
      if (pos >= runStart(i) && pos < runStart(i) + runReps(i))
        return new RLEChunk(triple(i), sortedCol);
    }
    return null;
  }

  /**
   * Skips the runs that end before pos; false when none is left.
   */
  @Override
  public boolean skipToPos(int pos) {
    // A run with start 10 and reps 5 covers positions 10 to 14, so skipToPos(15) moves past it.
    while (cur < numRuns && runStart(cur) + runReps(cur) - 1 < pos)
      cur++;
    return cur < numRuns;
  }

  @Override
  public ValPair begin() throws IOException {
    return numRuns == 0 ? null : triple(0).pair;
  }

  @Override
  public ValPair end() throws IOException {
    return numRuns == 0 ? null : triple(numRuns - 1).pair;
  }

  @Override
  public int beginPos() throws IOException {
    return numRuns == 0 ? -1 : runStart(0);
  }

  @Override
  public int endPos() throws IOException {
    return numRuns == 0 ? -1 : runStart(numRuns - 1) + runReps(numRuns - 1) - 1;
  }

  @Override
  public int getNumPairs() {
    // This counts runs, not the rows they repeat.
    return numRuns;
  }
}
