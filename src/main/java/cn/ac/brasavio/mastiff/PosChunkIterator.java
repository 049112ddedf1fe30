/*
 * Contract for a copyable cursor over positions, with index lookup, skipping and reset.
 */
package cn.ac.brasavio.mastiff;

public interface PosChunkIterator {

  public PosChunkIterator copy();
  
  public PosChunkIterator copy(int beginIdx, int endIdx);
  
  public boolean hasNext();
  
  public int next();
  
  public int peek();
  
  public int getPosByIdx(int idx);
  
  public int getCurrentIdx();
  
  public int getNumPairs();
  
  public int begin();

  public int end();
  
  public boolean skipToIdx(int idx);
  
  public void reset();
}
