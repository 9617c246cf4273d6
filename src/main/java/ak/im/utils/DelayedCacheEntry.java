package ak.im.utils;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A cache item that a DelayQueue hands out once its delay has run out.
 */
public class DelayedCacheEntry implements Delayed {
    private final CacheItem item;
    private final long expireAtNanos;

    public DelayedCacheEntry(CacheItem item, long delayInNanos) {
        this.item = item;
        long now = System.nanoTime();
        // Saturates instead of overflowing for very long delays.
        this.expireAtNanos = delayInNanos > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + delayInNanos;
    }

    public CacheItem getItem() {
        return item;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(expireAtNanos - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
        return Long.compare(getDelay(TimeUnit.NANOSECONDS), other.getDelay(TimeUnit.NANOSECONDS));
    }
}
