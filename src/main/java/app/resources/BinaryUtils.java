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

    /**
     * Draws the emoji of sp as pictures as high as the text of the input box, so a chip put into
     * the box shows them like the box does.
     */
    public static void handleEmoji(android.content.Context context, android.text.SpannableString sp,
                                   android.widget.EditText input) {
        if (context == null || sp == null) {
            return;
        }
        int size = input == null ? 0 : (int) input.getTextSize();
        android.text.SpannableString drawn = ak.im.utils.ExpressionUtil.getExpressionString(context, sp.toString(), size);
        for (android.text.style.ImageSpan span : drawn.getSpans(0, drawn.length(), android.text.style.ImageSpan.class)) {
            sp.setSpan(span, drawn.getSpanStart(span), drawn.getSpanEnd(span), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** The app's language with its region, as a tag such as "zh-CN" or "en-US". */
    public static String getLanguage() {
        return ak.im.utils.GardeRexUtils.getLan(true);
    }
}
