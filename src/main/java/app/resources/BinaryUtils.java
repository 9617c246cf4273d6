package app.resources;

/**
 * Bit strings of byte arrays, for logs.
 */
public final class BinaryUtils {
    private BinaryUtils() {
    }

    /** Each byte as eight bits, most significant first; separated by spaces when asked. */
    public static String bytesToBinaryString(byte[] bytes, boolean separate) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (separate && i > 0) sb.append(' ');
            for (int bit = 7; bit >= 0; bit--) {
                sb.append((bytes[i] >> bit & 1) == 1 ? '1' : '0');
            }
        }
        return sb.toString();
    }

    /** The app's language with its region, as a tag such as "zh-CN" or "en-US". */
    public static String getLanguage() {
        return ak.im.utils.GardeRexUtils.getLan(true);
    }
}
