package ak.im.utils;

/**
 * String checks shared across the app.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static String getStrByResId(int resId) {
        return ResourceUtils.getString(resId);
    }

    /** True for null and for text that is only white space. */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().length() == 0;
    }
}
