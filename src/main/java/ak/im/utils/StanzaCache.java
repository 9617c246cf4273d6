/*
 * Holds stanzas until their delay expires, then hands each one to the callback on a single daemon
 * thread that the constructor starts. The callback also receives the queue, so it can requeue
 * entries. Interrupting the thread ends processing.
 */
package ak.im.utils;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Stanza;

public class StanzaCache {

    private DelayQueue delayQueue = new DelayQueue();
    private Thread thread;

    private CacheCallback callback;

    public StanzaCache(CacheCallback callback) {
        this.callback = callback;
        thread = new Thread(()->runWorker());
        thread.setDaemon(true);
        thread.setName("Cache Daemon");
        thread.start();
    }

    private void processQueue(){
        try {
            while (true) {
                DelayedCacheEntry entry = (DelayedCacheEntry) delayQueue.take();
                if (null != entry) {
                    callback.doCallback(entry, delayQueue);
                }
            }
        } catch (InterruptedException ex) {
            // interruption ends the worker thread
        }
    }

    private void runWorker() {
        processQueue();
    }

    public void put(String key, Stanza stanza, long delay, TimeUnit unit) {
        // Delays are stored in nanoseconds; for example, 2 SECONDS becomes 2,000,000,000.
        long delayInNanos = TimeUnit.NANOSECONDS.convert(delay, unit);
        delayQueue.put(new DelayedCacheEntry(new CacheItem(key,stanza), delayInNanos));
    }
}
