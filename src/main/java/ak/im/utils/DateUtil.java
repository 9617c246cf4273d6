package ak.im.utils;

/**
 * Formats a time in milliseconds with a pattern.
 */
public final class DateUtil {
    private DateUtil() {
    }

    public static String getDate(long time, String pattern) {
        return DateUtils.getDate(time, pattern);
    }
}
