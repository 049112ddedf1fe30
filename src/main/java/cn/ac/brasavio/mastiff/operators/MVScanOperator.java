/*
 * Scans one column of a cluster whose decoded chunks are MultiChunks of value/position pairs, and
 * returns either value chunks or position chunks in one of three modes. With a predicate, pages
 * come from the reader's predicate page calls: pages marked Rough are filtered pair by pair into a
 * reused position array, and other pages pass through whole. With a position filter, chunks are
 * moved to each filter range and paired with an iterator over the matching positions. With
 * neither, pages are read in order and every chunk is returned. State kept in the fields carries
 * across calls until reset().
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.PosChunk;
import cn.ac.brasavio.mastiff.PosChunkIterator;
import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.io.MultiChunk;
import cn.ac.brasavio.mastiff.io.PosArrayChunk;
import cn.ac.brasavio.mastiff.io.PosRLEChunk;
import cn.ac.brasavio.mastiff.io.PosedChunk;
import cn.ac.brasavio.mastiff.io.coding.Decoder;
import cn.ac.brasavio.mastiff.io.segmentfile.PageMeta;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;

import java.io.IOException;
import java.nio.IntBuffer;

public class MVScanOperator extends ScanOperator {

  //current block for decompressing
  MultiChunk curBlkIn = null;

  /**
   * Mode of the page the current chunks came from; it is set only when a new predicate page is
   * loaded, so every chunk decoded from that page is handled in the same mode.
   */
  PageMeta.ScanMode curScanMode = PageMeta.ScanMode.Rough;
  /**
   * One-element arrays act as out-parameters: the reader's predicate page calls store the page's
   * scan mode, and for position scans its position chunk, in slot 0.
   */
  PageMeta.ScanMode[] scanMode = new PageMeta.ScanMode[1];

  PosChunk[] scanPosBlock = new PosChunk[1];
  //current block for returning
  Chunk blockOut = null;
  /**
   * Reused wrapper that pairs a value chunk with a position iterator; checkBlockBoundary sets it
   * to null once the filter has no ranges left, and that null is what the filter path returns at
   * the end.
   */
  PosedChunk posedBlkOut = new PosedChunk();
  boolean usePosedBlkOut = false;

  PosChunk posBlockOut = null;

  PosChunkIterator posIter;

  PosArrayChunk posArrayBlock = new PosArrayChunk();
  PosRLEChunk posRleBlock = new PosRLEChunk();

  // matched positions
  int[] posArray = null;

  public MVScanOperator(int clusterIdx, int opIdx, SegmentFile.ClusterReader reader,
                      int sortedCol, Decoder decompressor) {
    super(clusterIdx, opIdx, reader, sortedCol, decompressor);
  }

  /**
   * Besides clearing references, replaces the reusable output chunks with new objects, so the
   * end() check in nextPosChunk looks at a new posRleBlock rather than the one already returned.
   */
  @Override
  public void reset() throws OperationException, IOException {
    super.reset();
    curBlkIn = null;
    curScanMode = PageMeta.ScanMode.Rough;
    scanMode[0] = null;
    scanPosBlock[0] = null;
    blockOut = null;
    posBlockOut = null;
    posedBlkOut = new PosedChunk();
    usePosedBlkOut = false;

    posArrayBlock = new PosArrayChunk();
    posRleBlock = new PosRLEChunk();

    posIter = null;
  }

  @Override
  public Chunk nextValueChunk(Operator.OutputType type)
      throws OperationException, IOException {
    // Predicate path: loops until it finds a chunk with at least one matching pair, or returns
    // null at the end of the predicate pages.
    if (predicate != null) {
      if (posFilter != null)
        throw new UnsupportedOperationException();

      int count = 0;
      do {
        curBlkIn = (MultiChunk)decompressor.nextChunk();
        if(curBlkIn == null) {
          // When the decoder is drained, keeps loading predicate pages; a page that decodes to no
          // chunk is passed over by looping again.
          while (!decompressor.hasNextChunk()) {
            byte[] page = reader.nextPredicatePageValue(scanMode);
            if (page == null)
              return null;
            curScanMode = scanMode[0];
            decompressor.reset(page, 0, page.length);
            curBlkIn = (MultiChunk)decompressor.nextChunk();
            if (curBlkIn != null)
              break;
          }
        }

        count = curBlkIn.getNumPairs();
        if(curScanMode == PageMeta.ScanMode.Rough) {
          int numPairs = curBlkIn.getNumPairs();
          // posArray is reused across calls and only grown, to the chunk's pair count, since at
          // most every pair can match.
          if(posArray==null || posArray.length < numPairs) {
            IntBuffer ib = IntBuffer.allocate(numPairs);
            posArray = ib.array();
          }

          count = 0;
          // Example: pairs at positions 10, 11 and 12 where only 11 and 12 pass give count 2 and
          // posArray {11, 12}.
          while (curBlkIn.hasNext()) {

            ValPair pair = curBlkIn.next();
            if (predicate.evaluate(pair)) {

              posArray[count++] = pair.pos;
            }
          }
          posArrayBlock.setBuffer(posArray, count);

          // merge matched values and positions
          posedBlkOut.setChunk(curBlkIn);
          posedBlkOut.setPosIterator(posArrayBlock.iterator());
          blockOut = posedBlkOut;
        }
        else {
          // Non-Rough pages are returned whole; count stays the chunk's pair count, so only empty
          // chunks are passed over.
          blockOut = curBlkIn;
        }
      } while (count <= 0);

      return blockOut;
    }

    // Position-filter path: finds a chunk placed at or past the start of the current filter range,
    // then lets checkBlockBoundary cut the matching slice from it, repeating until a slice is
    // produced or the filter is done.
    if (posFilter != null) {
      boolean[] done = new boolean[1];
      do {
        if (curBlkIn == null || !curBlkIn.hasNext()) {
          // A chunk is accepted only once skipToIdxInBlk succeeds; otherwise the range start lies
          // beyond it, and the next chunk or page is loaded.
          do {
            curBlkIn = (MultiChunk) decompressor.nextChunk();

            if (curBlkIn == null) {
              while (!decompressor.hasNextChunk()) {
                byte[] page = readPageFromCluster();
                if (page == null)
                  return null;
                decompressor.reset(page, 0, page.length);
                curBlkIn = (MultiChunk) decompressor.nextChunk();
                if (curBlkIn != null)
                  break;
              }
            }
          } while (!skipToIdxInBlk());
        }

        if (checkBlockBoundary(done))
          break;

        if (done[0])
          break;

      } while (true);

      return posedBlkOut;
    }

    // Unfiltered path: returns every chunk in order, reading raw pages when the decoder is
    // drained.
    curBlkIn = (MultiChunk) decompressor.nextChunk();
    if (curBlkIn == null) {

      while (!decompressor.hasNextChunk()) {
        byte[] page = reader.nextPage();
        if (page == null)
          return null;
        decompressor.reset(page, 0, page.length);
        curBlkIn = (MultiChunk) decompressor.nextChunk();
        if (curBlkIn != null)
          break;
      }
    }

    return curBlkIn;
  }

  /**
   * Moves the current chunk to the start of the current filter range. Returns false when there is
   * no range or the start lies past this chunk, and true when the chunk already begins at or after
   * the start. Example: beginPos 100 and range start 130 skip 30 pairs.
   */
  private boolean skipToIdxInBlk() throws OperationException, IOException {
    int begin = curBlkIn.beginPos();
    int[] posRange = new int[2];
    if(!getPosFilterRange(posRange, false))
      return false;

    if(begin > posRange[0])
      return true;

    if(!curBlkIn.skipToIdx(posRange[0]-begin))
      return false;

    return true;
  }

  /**
   * Compares the next pair's position with the current filter range. If it lies inside,
   * posedBlkOut gets this chunk and an iterator over curPosBlock up to the range end or the chunk
   * end, whichever is first, and the chunk is skipped past that slice. Example: chunk 100..199,
   * range [150,180], next pair 150: the iterator covers 150..180 and 81 pairs are skipped, so 181
   * is next; with range [150,250] it ends at 199 and the whole chunk is consumed.
   */
  private boolean checkBlockBoundary(boolean[] done)
      throws OperationException, IOException {

    int pos = curBlkIn.peek().pos;
    int[] filterRange = new int[2];

    // Falls back to the second form of getPosFilterRange when the first finds no range; false is
    // returned only when both fail.
    if(!getPosFilterRange(filterRange, false)) {
      if (!getPosFilterRange(filterRange, true)) {
        return false;
      }
    }

    do {
      if (pos <= filterRange[1]) {
        // A position before the range start yields false without changing any state.
        if(filterRange[0] <= pos && pos <= filterRange[1]) {
          posedBlkOut.setChunk(curBlkIn);
          usePosedBlkOut = true;
          if (filterRange[1] > curBlkIn.endPos()) {
            gnnt = false;
            posIter = curPosBlock.iterator(pos, curBlkIn.endPos());
            curBlkIn.skipToIdx(curBlkIn.endPos() - curBlkIn.beginPos() + 1);
          } else {
            hasPosBlock = false;
            gnnt = true;
            posIter = curPosBlock.iterator(pos, filterRange[1]);
            curBlkIn.skipToIdx(filterRange[1] - curBlkIn.beginPos() + 1);
          }
          // An iterator reporting end -1 yields no slice.
          if (posIter != null && posIter.end() != -1) {
            posedBlkOut.setPosIterator(posIter);
            return true;
          } else
            return false;
        }
        else
          return false;
      } else {

        // The position lies past the range end, so another range is fetched; if none remains, the
        // scan is marked done.
        hasPosBlock = false;

        if (!getPosFilterRange(filterRange, true)) {
          done[0] = true;
          posedBlkOut = null;
          return false;
        }
        hasPosBlock = true;

        // If the chunk can be placed at the new range, returns false so the caller checks this
        // chunk again; otherwise loops with the updated range.
        if (skipToIdxInBlk()) {
          hasPosBlock = true;
          gnnt = false;
          return false;
        }
      }
    } while (true);
  }

  @Override
  public PosChunk nextPosChunk(int whichCluster)
      throws OperationException, IOException {
    // With a position filter, positions come straight from the filter; combining it with a
    // predicate is not supported.
    if(posFilter != null) {
      if(predicate != null)
        throw new UnsupportedOperationException();

      return posFilter.nextPosChunk(whichCluster);
    }

    // Same matching loop as the value path, but the reader also supplies a position chunk for
    // non-Rough pages, and that chunk is returned as is.
    if (predicate != null) {
      int count = 0;
      do {
        curBlkIn = (MultiChunk)decompressor.nextChunk();
        if(curBlkIn == null) {
          while (!decompressor.hasNextChunk()) {
            byte[] page = reader.nextPredicatePagePos(scanMode, scanPosBlock);
            if (page == null)
              return null;
            curScanMode = scanMode[0];
            decompressor.reset(page, 0, page.length);
            curBlkIn = (MultiChunk)decompressor.nextChunk();
            if (curBlkIn != null)
              break;
          }
        }

        count = curBlkIn.getNumPairs();

        if(curScanMode == PageMeta.ScanMode.Rough) {
          int numPairs = curBlkIn.getNumPairs();
          if(posArray==null || posArray.length < numPairs) {
            IntBuffer ib = IntBuffer.allocate(numPairs);
            posArray = ib.array();
          }

          count = 0;
          while (curBlkIn.hasNext()) {

            ValPair pair = curBlkIn.next();
            if (predicate.evaluate(pair)) {

              posArray[count++] = pair.pos;
            }
          }
          posArrayBlock.setBuffer(posArray, count);

          posBlockOut = posArrayBlock;
        }
        else {
          posBlockOut = scanPosBlock[0];
        }
      } while (count <= 0);

      return posBlockOut;
    }

    // Without predicate or filter, one chunk covering every position is returned once; a later
    // call sees a nonzero end and returns null.
    if(posRleBlock.end() != 0)
      return null;

    // Starts at 0 and passes getLastPos()+1, e.g. 100 when the last position is 99.
    posRleBlock.setTriple(null, 0, reader.getLastPos()+1);
    return posRleBlock;
  }
}
