package app.resources;

import android.util.Base64;

/**
 * Base64 of texts and bytes, as the server and the app's links carry them.
 */
public final class Base64Utils {
    private Base64Utils() {
    }

    /** Decodes with the flags of {@link Base64} (0 is {@link Base64#DEFAULT}). */
    public static byte[] decode(String text, int flags) {
        return Base64.decode(text == null ? "" : text, flags);
    }

    public static byte[] decode(String text) {
        return decode(text, Base64.DEFAULT);
    }

    /** Standard Base64 on one line. */
    public static String encodeBytes(byte[] bytes) {
        return Base64.encodeToString(bytes == null ? new byte[0] : bytes, Base64.NO_WRAP);
    }
}
