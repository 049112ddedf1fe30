/*
 * Abstract cursor over the positions held in one chunk, with subclasses supplying storage,
 * ordering flags and iterators. Its only concrete logic, skipToPos, drives the subclass's peek,
 * hasNext and next, so it relies on the cursor state those methods share.
 */
package cn.ac.brasavio.mastiff;

/**
 * <code>PosChunk</code> is a container that used to store the Position 
 * in the database.
 */
public abstract class PosChunk {
  
  public static enum TYPE {
    BASIC,
    RLE,
    ARRAY,
    ITERATOR,
  }
  
  /**
   * Count stored by setNumPositions and returned by getNumPositions; nothing here derives it from
   * the stored positions.
   */
  protected int numPositions = 0;
  protected boolean  isBitMapInitialized = false;
  protected int[] bitmap = null;
  
  public abstract boolean hasNext();
  
  public abstract int next();
  
  public abstract int peek();

  public abstract int getPosByIdx(int idx);
  
  public abstract int getCurrentIdx();
  
  public int getNumPositions(){
    return this.numPositions;
  }
  
  public void setNumPositions(int numPositions){
    this.numPositions = numPositions;
  }
  
  public abstract int getNumPairs();
  
  public abstract int begin();
  
  public abstract int end();
  
  public abstract boolean isPosSorted();
  
  public abstract boolean isPosContiguous();
  
  public abstract boolean isChunkPosSorted();
  
  public abstract boolean isSparse();
  
  public abstract TYPE getType();
  
  public abstract void reset();
  
  public abstract PosChunkIterator iterator();

  public abstract PosChunkIterator iterator(int beginIdx, int endIdx);
  
  public abstract PosChunk subPosChunk(int beginIdx, int endIdx);
  
  /**
   * Compares the peeked position, then each position from next(), against the target. It stops at
   * the first position that is at least the target or when hasNext() fails. It returns true only
   * if the last position seen reached the target. Positions 3, 5, 8 with target 6 stop at 8 and
   * return true; with target 9 the positions run out and it returns false.
   */
  public boolean skipToPos(int pos) {
    // The forward scan only works on ordered positions, so unsorted chunks are rejected before any
    // cursor movement.
    if ( !isChunkPosSorted()) {
      throw new UnsupportedOperationException("All the positions should be ordered.");
    }
    
    int cp = peek();
    while(hasNext() && cp < pos) {
      cp = next();
    }
    
    if(cp >= pos) {
      return true;
    } else {
      return false;
    }
  }

  
}
