package ak.im.utils;

/**
 * Ids of chat sessions.
 */
public final class SessionUtils {
    private SessionUtils() {
    }

    /**
     * The id of the session between the two names (local parts of JIDs): the names in order,
     * joined by "_", so both sides of a chat get the same id.
     */
    public static String getSessionIdByName(String with, String me) {
        String a = StringUtils.getUserNameByJid(with);
        String b = StringUtils.getUserNameByJid(me);
        return a.compareTo(b) <= 0 ? a + "_" + b : b + "_" + a;
    }
}
