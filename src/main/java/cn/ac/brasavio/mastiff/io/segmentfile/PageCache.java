package cn.ac.brasavio.mastiff.io.segmentfile;

import java.nio.ByteBuffer;

/**
 * Cache of page buffers keyed by integer page id, with a shutdown call beside the page operations.
 */
public interface PageCache {

  /**
   * cache the page into cache
   * @param pageId: the page id to be cached
   * @param page
   */
  public abstract void cachePage(int pageId, ByteBuffer page);

  /**
   * get the cached page
   * @param pageId: the page id to be get
   * @return the page
   */
  public abstract ByteBuffer getPage(int pageId);

  public abstract void shutdown();
  
}
