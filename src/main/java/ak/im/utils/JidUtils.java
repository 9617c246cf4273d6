package ak.im.utils;

/**
 * Conversions between account names and JIDs.
 */
public final class JidUtils {
    private JidUtils() {
    }

    /** The JID of an account name on the server logged in to; a JID is returned as it is. */
    public static String getJidByName(String name) {
        return StringUtils.getJidByName(name);
    }
}
