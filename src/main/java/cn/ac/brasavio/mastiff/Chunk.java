package cn.ac.brasavio.mastiff;

/**
 * <code>Chunk</code> is a container that used to store the  (position, 
 * value) pairs in the database.
 */
public abstract class Chunk extends ChunkIterImpl {
  
  /**
   * Obtain an iterator to visit the (position, value) pair in the <code>Chunk</code>
   * @return an iterator over the (position, value) pairs
   */
  public abstract ChunkIterator iterator();
}
