/*
 * Chunk-based operator contract: values come out as Chunks, in sequence or at a given position,
 * positions come out as PosChunks for a named cluster, and reset and close manage the lifecycle.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.PosChunk;

import java.io.IOException;

public interface Operator {
  public enum OutputType {
    NORMAL,
    GROUPBYKEY
  }

  public Chunk nextValueChunk(OutputType ot)
      throws OperationException, IOException;

  public Chunk nextValueChunkAtPos(int pos)
      throws OperationException, IOException;

  // return next posChunk for cluster whichOne
  public PosChunk nextPosChunk(int whichCluster)
      throws OperationException, IOException;

  public int endPos() throws OperationException, IOException;

  public void reset() throws OperationException, IOException;

  public void close() throws IOException;

}
