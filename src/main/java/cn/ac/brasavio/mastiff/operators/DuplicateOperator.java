/*
 * Fans the position chunks of one input operator out to numParents consumers ("parents"), each
 * addressed by a cluster index. A parent that has read every block produced so far pulls the next
 * chunk from the input and gets it directly. Each chunk is also queued under a sequential block
 * id, with a count of the parents still due to read it. Lagging parents replay copies of the
 * queued iterator. nextBlkIds holds each parent's next block id, curBlkId holds the next id to
 * assign, and a queue entry is dropped once its count reaches zero.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.PosChunk;
import cn.ac.brasavio.mastiff.PosChunkIterator;
import cn.ac.brasavio.mastiff.io.PosArrayChunk;
import cn.ac.brasavio.mastiff.io.PosBasicChunk;
import cn.ac.brasavio.mastiff.io.PosIterWrapperChunk;

import java.io.IOException;
import java.util.HashMap;

public class DuplicateOperator implements Operator {

  /**
   * A queued chunk's iterator, plus how many parents still have to read it.
   */
  static class Ref {
    PosChunkIterator pbIter;
    int count;
  }

  // input op whose chunks are duplicated
  Operator op; 
  // index of op in Executor.operators, need to check its neighbors;
  int opIdx;
  // number of my parents, we need to generate this number of DataBlocks.
  int numParents; 
  PosChunk posBlkIn;
  PosChunk posBlkOut;

  /**
   * The same wrapper object is reset and returned for every queued read, so one parent's next
   * queued read overwrites the chunk it got before.
   */
  PosIterWrapperChunk wrappedPosBlk = new PosIterWrapperChunk();

  // next block id to be retrieved by each parent.
  int[] nextBlkIds; 
  // queued blocks by block id, kept until every parent has read them
  HashMap<Integer, Ref> posBlkQueue; 
  int curBlkId;

  boolean closed = false;

  public DuplicateOperator(int opIdx, Operator op, int numParents) {
    this.opIdx = opIdx;
    this.op = op;
    this.numParents = numParents;
    init();
  }

  private void init() {
    nextBlkIds = new int[numParents];
    for (int i=0; i<numParents; ++i) {
      nextBlkIds[i] = 0;
    }
    posBlkQueue = new HashMap<Integer, Ref>();
    posBlkIn = null;
    curBlkId = 0;
  }

  @Override
  public void reset() throws OperationException, IOException {
    for (int i=0; i<numParents; ++i) {
      nextBlkIds[i] = 0;
    }
    posBlkQueue.clear();
    posBlkIn = null;
    curBlkId = 0;
    // The input is reset too, so block ids restart at 0 against a fresh stream.
    op.reset();
  }

  @Override
  public void close() throws IOException {
    if (closed) {
	  return;
	}

    posBlkQueue.clear();

    op.close();
	
    closed = true;
  }

  @Override
  public int endPos() throws OperationException, IOException {
    return op.endPos();
  }
  
  /**
   * Queues posBlkIn under curBlkId for the other parents and sets posBlkOut for the calling
   * parent.
   */
  protected void produce(int whichCluster) throws OperationException, IOException {
    switch (posBlkIn.getType()) {
      case BASIC:
        // collect up to 4096 basic chunks into a PosArrayChunk
        int[] index = new int[4096];
        int count = 0;
        index[count++] = ((PosBasicChunk)posBlkIn).getPosition();

        // The loop stops at 4096 positions, at the end of input (null), or at a non-basic chunk. A
        // non-basic chunk has already been consumed from op, so it must be queued below rather
        // than dropped.
        while (count < 4096 && 
            (posBlkIn = op.nextPosChunk(whichCluster)) != null && 
            posBlkIn.getType() == PosChunk.TYPE.BASIC) {
          index[count++] = ((PosBasicChunk)posBlkIn).getPosition();
        }

        Ref ref = new Ref();
        // The calling parent gets this chunk directly, so only the other numParents-1 parents read
        // it from the queue.
        ref.count = numParents-1;
        PosArrayChunk pab = new PosArrayChunk();
        pab.setBuffer(index, count);
        ref.pbIter = pab.iterator();
        posBlkQueue.put(curBlkId, ref);
        posBlkOut = pab;
        nextBlkIds[whichCluster]++;
        curBlkId++;
        // A RLE, array or iterator chunk read ahead is queued under the following id. This
        // parent's nextBlkIds was advanced only once, so it gets that chunk from the queue on a
        // later call, like all numParents parents.
        if (count < 4096 && 
            posBlkIn != null &&
            posBlkIn.getType() != PosChunk.TYPE.BASIC) {
          if (posBlkIn.getType() == PosChunk.TYPE.ARRAY) {
            produceArrayBlock();
          } else if (posBlkIn.getType() == PosChunk.TYPE.ITERATOR) {
            produceIterBlock();
          } else {
            produceRLEBlock();
          }
          // With 3 parents, the read-ahead block is queued with count 2 and raised to 3 here.
          posBlkQueue.get(curBlkId - 1).count++;
        }
        break;
      case RLE:
        produceRLEBlock();
        // The caller gets the original RLE chunk while the other parents read its queued iterator.
        posBlkOut = posBlkIn;
        nextBlkIds[whichCluster]++;
        break;
      case ARRAY:
        // The caller gets the same copy whose iterator is queued.
        posBlkOut = produceArrayBlock();
        nextBlkIds[whichCluster]++;
        break;
      case ITERATOR:
        produceIterBlock();
        posBlkOut = posBlkIn;
        nextBlkIds[whichCluster]++;
        break;
      default:
        throw new OperationException("Unknow Pos Block Type : "+posBlkIn.getType());
    }
  }

  private void produceRLEBlock() {
    Ref ref = new Ref();
    ref.count = numParents - 1;
    ref.pbIter = posBlkIn.iterator();
    posBlkQueue.put(curBlkId, ref);
    curBlkId++;
  }

  private PosArrayChunk produceArrayBlock() {
    // copy the array chunk before queuing it for the other parents
    PosArrayChunk pab = (PosArrayChunk)posBlkIn;
    // Only the first getCount() entries are copied, since the backing array may be longer.
    int[] index = new int[pab.getCount()];
    System.arraycopy(pab.getIndex(), 0, index, 0, pab.getCount());
    PosArrayChunk newPab = new PosArrayChunk();
    newPab.setBuffer(index, pab.getCount());

    Ref ref = new Ref();
    ref.count = numParents - 1;
    ref.pbIter = newPab.iterator();
    posBlkQueue.put(curBlkId, ref);
    curBlkId++;
    
    return newPab;
  }

  private void produceIterBlock() {
    Ref ref = new Ref();
    ref.count = numParents - 1;
    ref.pbIter = posBlkIn.iterator();
    posBlkQueue.put(curBlkId, ref);
    curBlkId++;
  }

  @Override
  public PosChunk nextPosChunk(int whichCluster) throws OperationException, IOException {
    if (whichCluster >= numParents) {
      throw new OperationException("Asked for "+whichCluster+" cluster that doesn't exist.");
    }

    // This parent has consumed every block produced so far, so a new one must come from the input.
    if (nextBlkIds[whichCluster] >= curBlkId) {
      posBlkIn = op.nextPosChunk(whichCluster);
	  if (posBlkIn==null) {
	    // End of input is reported without queuing anything.
	    return null;
      }
      
      produce(whichCluster);

    } else {
      Ref ref = posBlkQueue.get(nextBlkIds[whichCluster]);
      ref.count -= 1;
      // Copying the iterator lets each parent walk the chunk from its start, independently of the
      // others.
      wrappedPosBlk.reset(ref.pbIter.copy());
      posBlkOut = wrappedPosBlk;
        
      // The last parent to read a block frees its queue entry.
      if (ref.count == 0)
        posBlkQueue.remove(nextBlkIds[whichCluster]);

      nextBlkIds[whichCluster]++;
    }
    
    return posBlkOut;
  }

  @Override
  public Chunk nextValueChunk(OutputType type) throws OperationException, IOException {
    // Only position chunks are duplicated; value reads are not supported.
    throw new UnsupportedOperationException();
  }

  @Override
  public Chunk nextValueChunkAtPos(int pos) throws OperationException, IOException {
    throw new UnsupportedOperationException();
  }

}
