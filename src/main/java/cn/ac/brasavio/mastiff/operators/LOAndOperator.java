/*
 * Computes the AND of two position streams by intersecting the position chunks of two child
 * operators. When both current chunks are RLE ranges, chunks that don't overlap are skipped and
 * the overlapping range is emitted as one RLE chunk. Otherwise positions are merged one at a time,
 * like intersecting two sorted lists, and one matching position is emitted per call. nextPosChunk
 * lazily pulls the first chunk from each child; init() clears all cursors so reset() can start a
 * new pass.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.PosChunk;
import cn.ac.brasavio.mastiff.io.PosBasicChunk;
import cn.ac.brasavio.mastiff.io.PosRLEChunk;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Return blocks for the AND bit string operator.
 */
public class LOAndOperator extends LogicalOperator {
  static Log LOG = LogFactory.getLog(LOAndOperator.class);

  protected Operator leftOp;
  protected Operator rightOp;

  /**
   * Current position chunks from the left and right children.
   */
  protected PosChunk lPosBlkIn;
  protected PosChunk rPosBlkIn;
  protected Chunk lBlkIn;
  protected Chunk rBlkIn;
  protected Chunk blkOut;
  protected PosChunk posBlkOut;
  /**
   * Reusable output buffers; posBlkOut points at whichever was filled by the latest call, or is
   * null when nothing was produced.
   */
  protected PosRLEChunk prbOut;
  protected PosBasicChunk pbbOut;
  private boolean blksInitialized;
  /**
   * Last position read from each side. Both are 0 before the first read, and -1 once that side is
   * exhausted.
   */
  private int prevLPos;
  private int prevRPos;
  private int curLPos;
  private int curRPos;

  int opIdx;

  public LOAndOperator(int opIdx, Operator left, Operator right) {
    this.opIdx = opIdx;
    leftOp = left;
    rightOp = right;
  }

  @Override
  public void reset() throws OperationException, IOException {
    // Clears cursors so the next request re-pulls first chunks from the freshly reset children.
    init();
    leftOp.reset();
    rightOp.reset();
  }

  @Override
  public void close() throws IOException {
    leftOp.close();
    rightOp.close();
  }

  @Override
  protected void init() {
    this.rPosBlkIn = null;
    this.lPosBlkIn = null;
    this.rBlkIn = null;
    this.lBlkIn = null;
    this.blkOut = null;
    this.posBlkOut = null;
    this.blksInitialized = false;
    this.curRPos = 0;
    this.curLPos = 0;
    this.prevRPos = 0;
    this.prevLPos = 0;
  }

  @Override
  protected boolean initPosChunksIn() throws OperationException, IOException {
    LOG.debug("Intializing the input blocks...");
    lPosBlkIn = leftOp.nextPosChunk(opIdx);
    if (lPosBlkIn == null) {
      return false;
    }

    rPosBlkIn = rightOp.nextPosChunk(opIdx);
    if (rPosBlkIn == null) {
      return false;
    }
    prbOut = new PosRLEChunk();
    // The per-position output is marked sorted only if both inputs are sorted.
    pbbOut = new PosBasicChunk(lPosBlkIn.isPosSorted()
        && rPosBlkIn.isPosSorted());
    blksInitialized = true;
    return true;
  }

  @Override
  protected boolean initChunksIn() throws OperationException, IOException {
    this.blkOut = null;
    if (lPosBlkIn == null || rBlkIn == null) {
      this.blkOut = null;
      return false;
    }

    int rBeginPos = this.rBlkIn.begin().pos;
    int rEndPos = this.rBlkIn.endPos();
    int lBeginPos = lPosBlkIn.begin();
    int lEndPos = lPosBlkIn.end();

    // Skips value chunks and position chunks that end before the other side begins, until the two
    // ranges overlap or one input runs out.
    while (lEndPos < rBeginPos || rEndPos < lBeginPos) {
      while (lEndPos < rBeginPos) {
        lPosBlkIn = this.leftOp.nextPosChunk(opIdx);
        if (lPosBlkIn == null) {
          this.blkOut = null;
          return false;
        }
        lBeginPos = lPosBlkIn.begin();
        lEndPos = lPosBlkIn.end();
      }

      while (rEndPos < lBeginPos) {
        rBlkIn = this.rightOp.nextValueChunk(OutputType.NORMAL);
        if (rBlkIn == null) {
          this.blkOut = null;
          return false;
        }
        rBeginPos = rBlkIn.begin().pos;
        rEndPos = rBlkIn.endPos();
      }
    }

    if (lPosBlkIn == null || rBlkIn == null) {
      this.blkOut = null;
      return false;
    }
    int beginPos = lBeginPos > rBeginPos ? lBeginPos : rBeginPos;
    // the last pos of the output block
    int endPos = lEndPos > rEndPos ? rEndPos : lEndPos;

    return true;
  }

  @Override
  protected void produce() {

  }

  @Override
  protected void producePosChunks() throws OperationException, IOException {
    LOG.debug("Producing position blocks ..." );
    this.posBlkOut = null;
    if (lPosBlkIn == null || rPosBlkIn == null) {
      return;
    }
    // Both RLE: intersection is computed on whole ranges.
    if (lPosBlkIn.getType() == PosChunk.TYPE.RLE
        && rPosBlkIn.getType() == PosChunk.TYPE.RLE) {
      int lBeginPos = lPosBlkIn.begin();
      int lEndPos = lPosBlkIn.end();
      int rBeginPos = rPosBlkIn.begin();
      int rEndPos = rPosBlkIn.end();

      // For example, with left 0..9 and right 15..20, left chunks are pulled until one ends at or
      // after 15.
      while (lEndPos < rBeginPos || rEndPos < lBeginPos) {
        while (lEndPos < rBeginPos) {
          lPosBlkIn = this.leftOp.nextPosChunk(opIdx);
          if (lPosBlkIn == null) {
            return;
          }
          lBeginPos = lPosBlkIn.begin();
          lEndPos = lPosBlkIn.end();
        }

        while (rEndPos < lBeginPos) {
          rPosBlkIn = rightOp.nextPosChunk(opIdx);
          if (rPosBlkIn == null) {
            return;
          }
          rBeginPos = rPosBlkIn.begin();
          rEndPos = rPosBlkIn.end();
        }
      }

      if (lPosBlkIn == null || rPosBlkIn == null) {
        return;
      }
      // The overlap is the later begin to the earlier end; left 10..19 with right 15..30 gives
      // 15..19.
      int startPos = lBeginPos > rBeginPos ? lBeginPos : rBeginPos;
      int endPos = lEndPos > rEndPos ? rEndPos : lEndPos;

      // only update data input with an intersected blocks
      if (endPos == lEndPos) {
        lPosBlkIn = this.leftOp.nextPosChunk(opIdx);
      }
      if (endPos == rEndPos) {
        rPosBlkIn = rightOp.nextPosChunk(opIdx);
      }
      // The third argument is the run length, 5 in the example above.
      prbOut.setTriple(null, startPos, endPos - startPos + 1);
      posBlkOut = prbOut;
      return;
    }

    // when at least one type is not RLE
    if (curLPos == 0 && curRPos == 0 && lPosBlkIn != null && rPosBlkIn != null) {
      getLNextPosition();
      getRNextPosition();
    }

    // Advances whichever side is behind until the two positions meet or one side reports -1; e.g.
    // left at 3 and right at 5 reads the next left position.
    while (curLPos != curRPos) {
      if (curLPos > curRPos) {
        prevRPos = curRPos;
        getRNextPosition();
        if (curRPos < 0) {
          break;
        }
      } else if (curLPos < curRPos) {
        prevLPos = curLPos;
        getLNextPosition();
        if (curLPos < 0) {
          break;
        }
      }
    }
    // On a match, the single position is emitted and both sides are prefetched for the next call.
    if (curLPos >= 0 && curRPos >= 0) {
      pbbOut.reset();
      pbbOut.setPosition(curLPos);
      posBlkOut = pbbOut;
      prevRPos = curRPos;
      prevLPos = curLPos;
      getLNextPosition();
      getRNextPosition();
    }
  }

  /**
   * Reads the next left position, pulling new chunks from leftOp as each one runs dry; it sets -1
   * once leftOp returns null.
   */
  private void getLNextPosition() throws OperationException, IOException {
    while (lPosBlkIn != null) {
      if (lPosBlkIn.hasNext()) {
        curLPos = lPosBlkIn.next();
        return;
      } else {
        lPosBlkIn = this.leftOp.nextPosChunk(opIdx);
      }
    }
    curLPos = -1;
  }

  private void getRNextPosition() throws OperationException, IOException {
    while (rPosBlkIn != null) {
      if (rPosBlkIn.hasNext()) {
        curRPos = rPosBlkIn.next();
        return;
      } else {
        rPosBlkIn = rightOp.nextPosChunk(opIdx);
      }
    }
    curRPos = -1;
  }

  @Override
  public int endPos() throws OperationException {
    // TODO implement
    throw new UnsupportedOperationException();
  }

  @Override
  public PosChunk nextPosChunk(int whichCluster) throws OperationException,
      IOException {
    LOG.debug("getting next pos block ..." );
    // we need to init position blocks at first
    if (!this.blksInitialized && !this.initPosChunksIn()) {
      return null;
    }
    // get an output intermediate position block
    this.producePosChunks();

    return posBlkOut;
  }

  @Override
  public Chunk nextValueChunk(OutputType type) throws OperationException,
      IOException {
    LOG.debug("getting next value block ..." );
    // The value path uses the same lazy first-call check before producing positions.
    if (!this.blksInitialized && !this.initChunksIn()) {
      return null;
    }
    this.producePosChunks();
    return blkOut;
  }

  @Override
  public Chunk nextValueChunkAtPos(int pos) throws OperationException {
    // TODO implement
    throw new UnsupportedOperationException();
  }
}
