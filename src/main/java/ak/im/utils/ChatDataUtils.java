/*
 * Gathers chat-data helpers in one place: most methods pass their arguments unchanged to
 * StringUtils or SessionUtils and return what those give, while the last three test or replace
 * null and empty strings here without delegating.
 */
package ak.im.utils;

import java.util.List;

/**
 * Small checks and conversions on chat data: names, JIDs, session ids and texts.
 */
public final class ChatDataUtils {
    private ChatDataUtils() {
    }

    public static boolean isContainsSplicer(String name) {
        return StringUtils.isContainsSplicer(name);
    }

    public static boolean isEmptyString(String s) {
        return StringUtils.isEmptyString(s);
    }

    public static String getStrByResId(int resId) {
        return StringUtils.getStrByResId(resId);
    }

    public static String getJidByName(String name) {
        return StringUtils.getJidByName(name);
    }

    /**
     * The arguments keep their order, the peer's name first and the own name second.
     */
    public static String getSessionIdByName(String with, String me) {
        return SessionUtils.getSessionIdByName(with, me);
    }

    public static boolean dontNeedSyncAllGroup(long localVersion, long remoteVersion, int step) {
        return StringUtils.dontNeedSyncAllGroup(localVersion, remoteVersion, step);
    }

    public static List<String> randomArr() {
        return StringUtils.randomArr();
    }

    /** True for null and for "". */
    public static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean notEmpty(String s) {
        // Negates empty, so null gives false like "" does, while a text of only spaces is not
        // empty and gives true.
        return !empty(s);
    }

    /** The text, or "" for null. */
    public static String doEmpty(String s) {
        return s == null ? "" : s;
    }
}
