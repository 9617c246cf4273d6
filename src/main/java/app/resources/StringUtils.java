package app.resources;

/**
 * Shared texts.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static String getEmptyString() {
        return "";
    }
}
