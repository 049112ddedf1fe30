/*
 * Serves as the base for operators that support none of the chunk or position calls: each of the
 * four throws UnsupportedOperationException, so subclasses override only what they support.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.PosChunk;

import java.io.IOException;

/**
 * Operator base whose chunk and position methods are unsupported;
 * subclasses implement only what they need.
 */
public abstract class DummyOperator implements Operator {
   /**
    * Callers must not ask for position chunks from subclasses that keep this default.
    */
   @Override
   public PosChunk nextPosChunk (int whichCluster) 
   throws OperationException, IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public Chunk nextValueChunk(OutputType type)
   throws OperationException, IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public Chunk nextValueChunkAtPos(int pos)
   throws OperationException, IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public int endPos() throws OperationException, IOException {
      throw new UnsupportedOperationException();
   }
}
