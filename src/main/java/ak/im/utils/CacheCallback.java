package ak.im.utils;

import java.util.concurrent.DelayQueue;

/**
 * Told when a cached entry's delay runs out; it may put entries back into the queue.
 */
public interface CacheCallback {
    void doCallback(DelayedCacheEntry entry, DelayQueue queue);
}
