package ak.im.utils;

/**
 * Emptiness of values read from settings and server fields.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /** True for null and for a value whose text is empty. */
    public static boolean isNullOrEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
