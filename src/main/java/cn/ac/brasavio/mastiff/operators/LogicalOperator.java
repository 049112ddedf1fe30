/*
 * Declares the setup and production steps that logical operators over position streams, such as
 * the AND operator, implement alongside the Operator interface.
 */
package cn.ac.brasavio.mastiff.operators;

import java.io.IOException;

public abstract class LogicalOperator implements Operator {
  protected abstract void init();
  protected abstract boolean initPosChunksIn() throws OperationException, IOException;
  protected abstract boolean initChunksIn() throws OperationException, IOException;
  protected abstract void producePosChunks() throws OperationException, IOException;
  protected abstract void produce();
}
