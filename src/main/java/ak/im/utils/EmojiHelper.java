package ak.im.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

/**
 * Draws the emoji of an editable text as the app's emoji pictures (or leaves them to the system's
 * font), replacing the pictures drawn before.
 */
public final class EmojiHelper {
    private EmojiHelper() {
    }

    /** The picture spans this helper puts on a text. */
    static final class EmojiSpan extends ImageSpan {
        EmojiSpan(android.graphics.drawable.Drawable d, int alignment) {
            super(d, alignment);
        }
    }

    /**
     * Puts a picture of emojiSize pixels (textSize when 0) over each emoji of text, aligned to the
     * bottom (0) or the baseline (1); with useSystemDefault the pictures are only removed.
     */
    public static void addEmojis(Context context, Spannable text, int emojiSize, int alignment, int textSize, boolean useSystemDefault) {
        if (text == null) return;
        for (EmojiSpan old : text.getSpans(0, text.length(), EmojiSpan.class)) {
            text.removeSpan(old);
        }
        if (useSystemDefault || context == null || text.length() == 0) return;
        int size = emojiSize > 0 ? emojiSize : textSize;
        SpannableString drawn = ExpressionUtil.getExpressionString(context, text.toString(), size);
        for (ImageSpan span : drawn.getSpans(0, drawn.length(), ImageSpan.class)) {
            int start = drawn.getSpanStart(span);
            int end = drawn.getSpanEnd(span);
            if (span.getDrawable() == null) continue;
            text.setSpan(new EmojiSpan(span.getDrawable(), alignment), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
