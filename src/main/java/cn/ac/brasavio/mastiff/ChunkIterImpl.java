package cn.ac.brasavio.mastiff;

/**
 * Base class for implementations of <code>ChunkIterator</code>. 
 *   <pre>
 *    Note:
 *    1. The methods next and hasNext are not synchronized.
 *    2. The postion in the <code>Chunk</code> should be ordered.
 *    3. If there is no special instructions, the value pair obtained
 *       	from the  Iterator should be treated as a unique value in the 
 *       	to the <code>Chunk</code>, which means the value pairs obtained
 *       	from two iterators should be different.
 *   </pre>
 */

public abstract class ChunkIterImpl implements ChunkIterator {
  /**
   * Subclasses keep the current (position, value) pair here; shadow below is a separate scratch
   * pair used for chunk calculations.
   */
  protected ValPair pair;
  // It is used to do some Chunk calculating.
  protected ValPair shadow;
  
}
