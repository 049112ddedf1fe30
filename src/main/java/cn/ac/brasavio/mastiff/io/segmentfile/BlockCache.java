/*
 * Contract for a cache of ByteBuffer blocks stored and fetched by string key, with an optional
 * in-memory flag and a shutdown call.
 */
package cn.ac.brasavio.mastiff.io.segmentfile;

import java.nio.ByteBuffer;

public interface BlockCache {

  public abstract void cacheBlock(String cacheKey, ByteBuffer buf,
      boolean inMemory);

  public abstract void cacheBlock(String cacheKey, ByteBuffer buf);

  public abstract ByteBuffer getBlock(String cacheKey);

  public abstract void shutdown();
  
}
