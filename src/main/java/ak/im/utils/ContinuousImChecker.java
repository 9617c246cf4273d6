package ak.im.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tells a burst of messages from one chat apart from a single one, so that a burst rings once:
 * each call stands for a message that arrived, and a message that comes within the interval of
 * the one before it in the same chat is continuous.
 */
public final class ContinuousImChecker {
    /** Messages closer together than this belong to one burst. */
    static final long INTERVAL_MS = 3000;
    private static final Map<String, Long> LAST_ARRIVAL = new ConcurrentHashMap<>();

    private ContinuousImChecker() {
    }

    /** Records a message of the chat and says whether it continues a burst. */
    public static boolean isContinuousIm(String with) {
        if (with == null) return false;
        long now = android.os.SystemClock.elapsedRealtime();
        Long last = LAST_ARRIVAL.put(with, now);
        return last != null && now - last < INTERVAL_MS;
    }
}
