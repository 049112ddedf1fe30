package cn.ac.brasavio.mastiff.io;

/**
 * Implementations can be asked for an estimate of their size in bytes.
 */
public interface HeapSize {

  /**
   * Return the approximate 'exclusive deep size' of implementing object.  Includes
   * count of payload and hosting object sizings.
   */
  public long heapSize();

}
