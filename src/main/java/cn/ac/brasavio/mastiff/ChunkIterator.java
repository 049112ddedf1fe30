package cn.ac.brasavio.mastiff;

/**
 * <code>ChunkIterator</code> (position, value) pairs.
 * <pre>
 *   When implements this interface, you need pay attention to:
 *     <ul>
 *       <li>The position should be <b>ordered</b></li>
 *       <li>No synchronized modifier is provided. The value pairs
 *       obtained from two iterators are considered to be different.</li>
 *       <li>The object(<code>ValPair</code>) provided by <code>next</code>
 *       <b>holds</b> the position and value in the current position, 
 *       and it will the change when the next  <b>iterator.next()</b> is called
 *       </li>
 *     </ul>
 * </pre>
 */
public interface ChunkIterator {

  /**
   * Reset the current pointer to the begin of the value pairs.
   */
  public void reset();

  /**
   * Whether this <code>ChunkIterator</code> has more
   * (position, value) pairs or not.
   * 
   * @return boolean indicate whether it has more value pairs 
   */
  public boolean hasNext();

  /**
   * Obtain the current (position, value) pair in this <code>ChunkIterator</code>
   * and move the cursor to the next (position, value) pair.
   * 
   * @return The value pair in the current position
   */
  public ValPair next();
  
  /**
   * Returns the pair at the cursor. The same rule as for next applies: the returned object can
   * change on the following next call, so copy it to keep it.
   */
  public ValPair peek();
  
  /**
   * Obtain the (position, value) indicated by the <b>idx</b> in the <code>ChunkIterator</code>
   * 
   * 
   * @param idx The sequence number of the position you want to get value. The 
   * the sequence number start with 0 end with <code>pairSize - 1</code>
   * @return The value pair in the position indicate by the idx.
   */
  public ValPair getPairByIdx(int idx);
  
  /**
   * Obtain the current index in the <code>ChunkIterator</code>
   * @return The sequence number of the current (position, value) pair. 
   */
  public int getCurrentIdx();
  
  /**
   * Skip to the specified index.
   * 
   * @param idx The index of value pair that you want to obtain.
   */
  public boolean skipToIdx(int idx);
    
  /**
   * Obtain the content size of the value pairs in the <code>ChunkIterator</code>
   * @return the number of value pairs
   */
  public int getNumPairs();
    
  /**
   * Returns the first (position, value) pair of the chunk.
   */
  public ValPair begin();
  
  /**
   * beginPos and endPos bound the range [beginPos, endPos] that the isChunkValueSorted and
   * isChunkPosSorted checks below refer to. The is* checks without "Chunk" cover the whole segment
   * instead.
   */
  public int beginPos();
  
  public int endPos();

  
  /**
  * check if it only one chunk 
  * @return true or false 
  */
 public boolean isSingleChunk();
 
 /**
  * check if it's value sorted in the whole segment 
  * @return true or false 
  */
 public boolean isValueSorted();
 
 /**
  * check if it's position sorted in the whole segment 
  * @return true or false 
  */
 public boolean isPosSorted();
 
 /**
  * check if it's continuous in the whole segment 
  * @return true or false 
  */
 public boolean isPosContiguous();
 
 /**
  * check if it's value sorted in the [beginPos, endPos] 
  * @return true or false 
  */
 public boolean isChunkValueSorted();
 
 /**
  * check if it's position sorted in the [beginPos, endPos] 
    * @return true or false 
  */
 public boolean isChunkPosSorted();

  
}
