package app.resources;

/**
 * Bit strings of byte arrays, for logs.
 */
public final class BinaryUtils {
    private BinaryUtils() {
    }

    /** The app's language settings. */
    public static final Common common = new Common();

    /** The language the app shows. */
    public static final class Common {
        /** The language code in use ("en", "zh", ...): the chosen one, else the system's. */
        public String getLanguage() {
            return ak.im.utils.LocaleManager.getInstance(app.im.ContextBroadcaster.get()).getCurrentLocale().getLanguage();
        }
    }

    /** Pauses music other apps play, by taking the audio focus for a call. */
    public static void maybeStopOtherMusic(android.content.Context context) {
        android.media.AudioManager am = (android.media.AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
        if (am != null && am.isMusicActive()) {
            am.requestAudioFocus(null, android.media.AudioManager.STREAM_VOICE_CALL,
                    android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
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
