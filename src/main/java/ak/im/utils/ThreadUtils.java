package ak.im.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Waiting for, and waking, a thread through a lock's condition.
 */
public final class ThreadUtils {
    private ThreadUtils() {
    }

    /** Wakes the threads that wait on the condition. */
    public static void notifyThread(Lock lock, Condition condition) {
        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /** Waits on the condition until woken; false when interrupted. */
    public static boolean waitThread(Lock lock, Condition condition) {
        lock.lock();
        try {
            condition.await();
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            lock.unlock();
        }
    }

    /** Waits on the condition until woken or the time runs out; true when woken in time. */
    public static boolean waitThread(Lock lock, Condition condition, long timeoutMillis) {
        lock.lock();
        try {
            return condition.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            lock.unlock();
        }
    }
}
