package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.ChunkIterator;
import cn.ac.brasavio.mastiff.PosChunk;
import cn.ac.brasavio.mastiff.PosChunkIterator;
import cn.ac.brasavio.mastiff.io.PosRLEChunk;
import cn.ac.brasavio.mastiff.io.PosedChunk;
import cn.ac.brasavio.mastiff.io.RLEChunk;
import cn.ac.brasavio.mastiff.io.RLETriple;
import cn.ac.brasavio.mastiff.io.coding.RLEDecoder;
import cn.ac.brasavio.mastiff.io.segmentfile.PageMeta.ScanMode;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile.ClusterReader;

import java.io.IOException;

/**
 * Scans a run-length encoded cluster in one of three modes: predicate, position filter, or plain.
 * Predicate and position filter are mutually exclusive; having both set throws.
 */
public class RLEScanOperator extends ScanOperator {
  /**
   * Single-element arrays act as out-parameters for the cluster reader's page calls.
   */
  ScanMode[] scanMode = new ScanMode[1];
  PosChunk[] scanPosBlock = new PosChunk[1];
  RLEChunk curRleBlk = null;
  RLETriple curRleTriple = new RLETriple(null, 0, 0);
  ScanMode curScanMode = ScanMode.Rough;
  PosRLEChunk posRleBlk;
  RLEChunk rleOutBlk;
  RLETriple needToFilterTriple;
  PosChunkIterator posIter;
  ChunkIterator valueIter;
  PosedChunk posedOutBlk;
  boolean usePosedOutBlk;

  public RLEScanOperator(int clusterIdx, int opIdx, ClusterReader reader,
      int sortedCol, RLEDecoder decompressor) {
    super(clusterIdx, opIdx, reader, sortedCol, decompressor);
    posRleBlk = new PosRLEChunk();
    needToFilterTriple = new RLETriple(null, 0, 0);
    rleOutBlk = new RLEChunk(sortedCol);
    posedOutBlk = new PosedChunk();
    usePosedOutBlk = false;
    posIter = null;
    valueIter = null;
  }

  /**
   * Restores all scan state to its constructor values.
   */
  @Override
  public void reset() throws OperationException, IOException {
    super.reset();
    curRleBlk = null;
    curRleTriple.setTriple(null, 0, 0);
    curScanMode = ScanMode.Rough;
    scanMode[0] = null;
    scanPosBlock[0] = null;
    posRleBlk = new PosRLEChunk();
    needToFilterTriple.setTriple(null, 0, 0);
    rleOutBlk = new RLEChunk(sortedCol);
    posedOutBlk = new PosedChunk();
    usePosedOutBlk = false;
    posIter = null;
    valueIter = null;
  }

  @Override
  public Chunk nextValueChunk(OutputType type) throws OperationException,
      IOException {

    if (predicate != null) {
      if (posFilter != null) {
        throw new UnsupportedOperationException();
      }

      boolean success = true;
      // get next RLE block
      do {
        // A null block means the current page is used up and the next page must be loaded.
        curRleBlk = (RLEChunk) decompressor.nextChunk();
        // get next RLE page
        if (curRleBlk == null) {
          do {
            if (decompressor.hasNextChunk())
              break;
            byte[] page = reader.nextPredicatePageValue(scanMode);
            if (page == null) {
              return null;
            }

            // Only Rough pages are evaluated block by block below; blocks of other pages are
            // returned unchecked.
            curScanMode = scanMode[0];

            decompressor.reset(page, 0, page.length);
            curRleBlk = (RLEChunk) decompressor.nextChunk();

            if (curRleBlk != null) {
              break;
            }
          } while (true);
        }

        // check whether the rle block can fit the predicate if possible
        if (curScanMode == ScanMode.Rough) {
          while (curRleBlk != null) {
            // Testing the first pair is enough because every position in a run shares one value.
            success = predicate.evaluate(curRleBlk.begin());
            if (success)
              break;

            curRleBlk = (RLEChunk) decompressor.nextChunk();
          }
        }
      } while (!success);

      return curRleBlk;
    }

    // if posFilter is not null, get chunk from positive range
    if (posFilter != null) {
      // Yields only the parts of runs that fall inside the filter's position ranges.
      RLETriple triple = nextTriple();
      if (triple == null)
        return null;
      if (usePosedOutBlk == false) {
        rleOutBlk.setTriple(triple);
        return rleOutBlk;
      } else {
        return posedOutBlk;
      }
    }

    // ------
    // get the rle block, and move to next, if necessary
    // ------
    curRleBlk = (RLEChunk) decompressor.nextChunk();
    // got page, scan it
    if (curRleBlk == null) {
      do {
        if (decompressor.hasNextChunk())
          break;
        // need to get next page
        byte[] page = reader.nextPage();
        if (page == null) {
          // no page left
          return null;
        }
        decompressor.reset(page, 0, page.length); // set page to decompressor
        curRleBlk = (RLEChunk) decompressor.nextChunk();
        // got next chunk with next page
        if (curRleBlk != null) {
          break;
        }
      } while (true); // get pages
    } // got nextChunk

    return curRleBlk;
  }

  // ---------------------------------------------------------------------------
  // helper functions
  // ---------------------------------------------------------------------------
  private RLETriple nextTriple() throws OperationException, IOException {
    boolean[] done = new boolean[1];
    do {
      // invalid the triple
      curRleTriple.setNull();

      // if needToFilter is invalid, need get from positive range
      if (needToFilterTriple.isNull()) { // need to filter is null
        // got indexed page, scan it
        while (!decompressor.hasNextChunk()) {

          byte[] page = readPageFromCluster();
          if (page == null)
            return null;
          decompressor.reset(page, 0, page.length); // set page to decompressor
          // Jumps the decoder to the first wanted position so runs before it are not returned.
          decompressor.skipToPos(curPosBlock.begin()); // position to next chunk
                                                       // which is the one we
                                                       // want for.
        }

        // get the next rledata block.
        curRleBlk = (RLEChunk) decompressor.nextChunk();
        assert (curRleBlk != null);
        RLETriple tmpTriple = curRleBlk.getTriple();
        if (tmpTriple != null) {
          curRleTriple.setTriple(tmpTriple.pair, tmpTriple.startPos,
              tmpTriple.numReps);
        }
      } else {
        // The leftover tail of a run split at a range end is taken before any new run, and it is
        // consumed only once.
        curRleTriple.setTriple(needToFilterTriple.pair,
            needToFilterTriple.startPos, needToFilterTriple.numReps);
        needToFilterTriple.setNull();
      }

      // if we got triple is null, return null
      if (curRleTriple.isNull())
        return null;

    } while (!checkRLEBlockBoundary(done) && !done[0]);

    if (done[0]) {
      return null;
    }

    return curRleTriple;
  }

  private boolean checkRLEBlockBoundary(boolean[] done)
      throws OperationException, IOException {
    // Run covers [startPos, endPos]; e.g. startPos 10 with 5 repetitions gives endPos 14.
    int startPos = curRleTriple.startPos;
    int endPos = curRleTriple.startPos + curRleTriple.numReps - 1;

    int[] filterRange = new int[2];
    this.getPosFilterRange(filterRange, false);

    // Ranges ending before the run starts are dropped; if no range is left, the whole scan is
    // done.
    while (startPos > filterRange[1]) { // need to find out the posBlock with
                                        // posRange contains startPos
      hasPosBlock = false;
      if (!getPosFilterRange(filterRange, true)) { // no more pos range
        done[0] = true; // total done
        return false;
      }
      hasPosBlock = true;
    }

    rleOutBlk.setTriple(curRleTriple);

    // Range starts at or before the run. For range [8, 12] and run [10, 14], positions 10..12 are
    // emitted and a leftover run starting at 13 with 2 repetitions is kept.
    if (filterRange[0] <= startPos) { // pos range start pos <= file block
                                      // triple's start pos
      if (filterRange[1] > endPos) { // all in the block
        gnnt = false;
        posIter = curPosBlock.iterator(startPos, endPos);
        valueIter = rleOutBlk.iterator();
      } else { // only part of the block
        hasPosBlock = false; // current block should be discard
        gnnt = true;
        posIter = curPosBlock.iterator(startPos, filterRange[1]);
        valueIter = rleOutBlk.iterator(startPos, filterRange[1]);
        if (endPos != filterRange[1])
          needToFilterTriple.setTriple(curRleTriple.pair, filterRange[1] + 1,
              endPos - filterRange[1]); // set needToFilterCol

      }
      if (posIter == null || posIter.end() == -1) {
        return false;
      }

      posedOutBlk.setChunkIterator(valueIter);
      posedOutBlk.setPosIterator(posIter);
      usePosedOutBlk = true;
      return true;
    }

    // pos range start pos > file block triple's start pos so far
    if (endPos < filterRange[0]) { // file block triple's end pos < pos range
                                   // begin pos
      gnnt = false;
      hasPosBlock = true;
      valueIter = null; // no ChunkOutputble to return
      return false;
    }

    // Range starts inside the run. For range [12, 20] and run [10, 14], positions 12..14 are
    // emitted.
    if (filterRange[1] > endPos) { // pos range include the rest of the file
                                   // block's triple
      gnnt = false;
      posIter = curPosBlock.iterator(filterRange[0], endPos);
      valueIter = curRleBlk.iterator(filterRange[0], endPos);
    } else { // filter range end pos <= file triple's end pos
      hasPosBlock = false;
      gnnt = true;
      posIter = curPosBlock.iterator(filterRange[0], filterRange[1]);
      valueIter = curRleBlk.iterator(filterRange[0], filterRange[1]);

      if (endPos != filterRange[1]) {
        needToFilterTriple.setTriple(curRleTriple.pair, filterRange[1] + 1,
            endPos - filterRange[1]);
      }
    }

    if (posIter == null || posIter.end() == 0) {
      return false;
    }

    posedOutBlk.setChunkIterator(valueIter);
    posedOutBlk.setPosIterator(posIter);
    usePosedOutBlk = true;
    return true;
  }

  @Override
  public PosChunk nextPosChunk(int whichCluster) throws OperationException,
      IOException {

    if (posFilter != null) {
      if (predicate != null) {
        throw new UnsupportedOperationException();
      }
      // With a position filter, positions come straight from that filter.
      return posFilter.nextPosChunk(whichCluster);
    }

    // Builds a single position run: it starts at the first matching run and extends over matching
    // runs and Positive pages. It stops at the first non-match after the start or when pages end.
    if (predicate != null) {
      int tempPosBegin = -1;
      int tempNumPositions = 0;
      boolean endPosRange = false;
      do {
        curRleBlk = (RLEChunk) decompressor.nextChunk();

        if (curRleBlk == null) {
          do {
            if (decompressor.hasNextChunk())
              break;
            byte[] page = reader.nextPredicatePagePos(scanMode, scanPosBlock);
            if (page == null) {
              endPosRange = true;
              break;
            }

            // A Positive page is counted from its position block without decoding values.
            if (scanMode[0] == ScanMode.Positive) {
              if (tempPosBegin == -1) {
                tempPosBegin = ((PosRLEChunk) scanPosBlock[0]).begin();
              }
              tempNumPositions += ((PosRLEChunk) scanPosBlock[0]).getNumPairs();
            } else if (scanMode[0] == ScanMode.Rough) {
              decompressor.reset(page, 0, page.length);
              curRleBlk = (RLEChunk) decompressor.nextChunk();
              if (curRleBlk != null) {
                break;
              }
            } else {
              assert (false);
            }

          } while (true);
        }

        if (curRleBlk != null) {
          if (predicate.evaluate(curRleBlk.begin())) {
            // suppose scan in rle is asc; then begin and next won't be -1
            if (tempPosBegin == -1) {
              tempPosBegin = curRleBlk.begin().pos;
            }
            // The result is a begin plus a count, so matching runs must be adjacent in position.
            tempNumPositions += curRleBlk.getNumPairs();
          } else if (tempPosBegin != -1) {
            endPosRange = true;
          }
        }

      } while (!endPosRange);

      // No matching position anywhere gives null.
      if (tempPosBegin == -1)
        return null;
      posRleBlk.setTriple(null, tempPosBegin, tempNumPositions);
    } else {
      // Without a predicate or filter, returns one chunk of positions 0..getLastPos(); e.g. last
      // position 99 gives start 0 with 100 positions. A non-zero end shows the chunk was already
      // handed out, so later calls return null.
      if (posRleBlk.end() != 0)
        return null;
      posRleBlk.setTriple(null, 0, reader.getLastPos() + 1);
    }
    return posRleBlk;
  }
}
