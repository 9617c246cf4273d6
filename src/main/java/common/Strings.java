package common;

/**
 * Shared texts.
 */
public final class Strings {
    private Strings() {
    }

    public static String getEmptyString() {
        return "";
    }
}
