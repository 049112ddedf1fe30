/*
 * Caches pages by id through soft references, so the garbage collector may drop a cached
 * ByteBuffer under memory pressure. Cleared references arrive on a shared queue; size and getPage
 * first drain it, removing those entries and counting them in dumps. The public methods that touch
 * the map are synchronized.
 */
package cn.ac.brasavio.mastiff.io.segmentfile;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SimplePageCache implements PageCache {

    /**
     * Keeps the page id beside the soft reference so processQueue can find the map entry once the
     * buffer is cleared.
     */
    private static class Ref extends SoftReference<ByteBuffer> {
        public int pageId;

        public Ref(int pageId, ByteBuffer buf, ReferenceQueue q) {
            super(buf, q);
            this.pageId = pageId;
        }
    }

    private Map<Integer, Ref> cache;
    private ReferenceQueue q;

    public SimplePageCache() {
        this.cache = new HashMap<Integer, Ref>();
        this.q = new ReferenceQueue();
    }

    public int dumps = 0;

    /**
     * Not synchronized itself; it is only called from the synchronized size and getPage.
     */
    void processQueue() {
        Ref r;
        while ((r = (Ref) q.poll()) != null) {
            // only if the entry is still this reference, not a newer page under the same id
            if (cache.remove(r.pageId, r)) {
                dumps++;
            }
        }
    }

    public synchronized int size() {
        processQueue();
        return cache.size();
    }

    @Override
    public synchronized ByteBuffer getPage(int pageId) {
        processQueue();
        // A hit can still return null when the buffer was cleared but its reference has not yet
        // been enqueued.
        Ref ref = cache.get(pageId);
        if (ref == null) {
            return null;
        } else
            return ref.get();
    }

    @Override
    public synchronized void cachePage(int pageId, ByteBuffer buf) {
        // A new Ref under an existing id replaces the old one in the map.
        cache.put(pageId, new Ref(pageId, buf, q));
    }

    @Override
    public void shutdown() {

    }

}
