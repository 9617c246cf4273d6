package ak.im.utils;

import ak.im.module.ChatEmoji;
import app.resources.DrawableIds;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The emoji of the chat input: the pages of the two emoji panels, and texts with their emoji
 * drawn as the app's pictures. The emoji and their pictures are those of {@link DrawableIds}: a
 * field emoji_1f600 is the picture of U+1F600, emoji_1f1e8_1f1f3 that of the sequence U+1F1E8
 * U+1F1F3.
 * <p>
 * The default panel offers the emoji of one character (U+00A9 to U+FFFF), which are inserted as
 * text; the other ("akey") panel offers those of one code point beyond U+FFFF, two characters,
 * which are inserted as pictures and deleted as one.
 */
public final class ExpressionUtil {
    /** Cells of a page of the default panel (3 rows of 7), the last one deleting. */
    static final int DEFAULT_PAGE_CELLS = 21;
    /** Cells of a page of the akey panel (3 rows of 6), the last one deleting. */
    static final int AKEY_PAGE_CELLS = 18;
    /** Size of an emoji picture inserted into the input, in dp. */
    static final int INPUT_EMOJI_DP = 24;
    private static final char VARIATION_SELECTOR = '\uFE0F';

    /** The default panel's pages; null until {@link #initAKEmotionData()}. */
    public static volatile List<List<ChatEmoji>> default_emoji_items;
    /** The akey panel's pages; null until {@link #initAKEmotionData()}. */
    public static volatile List<List<ChatEmoji>> akey_emoji_items;

    private static volatile Map<String, Integer> emojiIds;
    private static volatile int longestEmoji;

    private ExpressionUtil() {
    }

    /** Reads the emoji table and builds the pages of both panels. */
    public static synchronized void initAKEmotionData() {
        Map<String, Integer> table = table();
        List<String> defaults = new ArrayList<>();
        List<String> akey = new ArrayList<>();
        for (String emoji : table.keySet()) {
            int cp = emoji.codePointAt(0);
            if (Character.charCount(cp) != emoji.length()) continue; // sequences: drawn, not offered
            if (cp > 0xFFFF) akey.add(emoji);
            else defaults.add(emoji);
        }
        Collections.sort(defaults, ExpressionUtil::byCodePoints);
        Collections.sort(akey, ExpressionUtil::byCodePoints);
        default_emoji_items = pages(defaults, table, DEFAULT_PAGE_CELLS);
        akey_emoji_items = pages(akey, table, AKEY_PAGE_CELLS);
    }

    private static int byCodePoints(String a, String b) {
        return Integer.compare(a.codePointAt(0), b.codePointAt(0));
    }

    private static List<List<ChatEmoji>> pages(List<String> emoji, Map<String, Integer> table, int cells) {
        List<List<ChatEmoji>> pages = new ArrayList<>();
        int perPage = cells - 1;
        for (int i = 0; i < emoji.size(); i += perPage) {
            List<ChatEmoji> page = new ArrayList<>();
            for (String e : emoji.subList(i, Math.min(emoji.size(), i + perPage))) {
                page.add(new ChatEmoji(table.get(e), e));
            }
            page.add(new ChatEmoji(app.im.R.drawable.emoji_delete_default, ""));
            pages.add(Collections.unmodifiableList(page));
        }
        return Collections.unmodifiableList(pages);
    }

    /** The emoji of DrawableIds by their text, sequences included; single ASCII characters left out. */
    private static Map<String, Integer> table() {
        Map<String, Integer> table = emojiIds;
        if (table != null) return table;
        synchronized (ExpressionUtil.class) {
            if (emojiIds != null) return emojiIds;
            Map<String, Integer> map = new HashMap<>();
            int longest = 0;
            for (Field f : DrawableIds.class.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class || !f.getName().startsWith("emoji_")) continue;
                String text = textOf(f.getName().substring("emoji_".length()));
                if (text == null || (text.length() == 1 && text.charAt(0) < 0x80)) continue;
                try {
                    map.put(text, f.getInt(null));
                } catch (IllegalAccessException e) {
                    continue;
                }
                longest = Math.max(longest, text.length());
            }
            longestEmoji = longest;
            emojiIds = map;
            return map;
        }
    }

    /** "1f1e8_1f1f3" as the text of those code points; null for a name that is no hex. */
    private static String textOf(String hexParts) {
        StringBuilder sb = new StringBuilder();
        for (String part : hexParts.split("_")) {
            try {
                int cp = Integer.parseInt(part, 16);
                if (!Character.isValidCodePoint(cp)) return null;
                sb.appendCodePoint(cp);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return sb.toString();
    }

    /** True for text that is exactly one emoji of the akey panel (deleted as one). */
    public static boolean isAkeyEmotion(CharSequence text) {
        if (text == null || text.length() != 2) return false;
        String s = text.toString();
        return Character.isSupplementaryCodePoint(s.codePointAt(0)) && table().containsKey(s);
    }

    /** The emoji's text with its picture over it, sized for the input. */
    public static SpannableString addFace(Context context, int drawableId, String character) {
        SpannableString span = new SpannableString(character);
        int size = (int) (INPUT_EMOJI_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        Drawable d = drawable(context, drawableId, size);
        if (d != null && character.length() > 0) {
            span.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), 0, character.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /** The text with each emoji drawn as its picture of size pixels (the text's own size for 0). */
    public static SpannableString getExpressionString(Context context, String text, int size) {
        return getExpressionString(context, text, 0, size);
    }

    /** Like {@link #getExpressionString(Context, String, int)}, for the text from start on. */
    public static SpannableString getExpressionString(Context context, String text, int start, int size) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        if (context == null || text == null) return span;
        Map<String, Integer> table = table();
        int longest = longestEmoji;
        int i = Math.max(0, start);
        while (i < text.length()) {
            int matched = 0;
            for (int len = Math.min(longest, text.length() - i); len > 0; len--) {
                if (table.containsKey(text.substring(i, i + len))) {
                    matched = len;
                    break;
                }
            }
            if (matched == 0) {
                i += Character.charCount(text.codePointAt(i));
                continue;
            }
            int end = i + matched;
            if (end < text.length() && text.charAt(end) == VARIATION_SELECTOR) end++;
            int px = size > 0 ? size : (int) (INPUT_EMOJI_DP * context.getResources().getDisplayMetrics().density + 0.5f);
            Drawable d = drawable(context, table.get(text.substring(i, i + matched)), px);
            if (d != null) {
                span.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i = end;
        }
        return span;
    }

    /** How many emoji pictures the text shows from start on. */
    public static int getMotionCount(Spanned text, int start) {
        if (text == null || start >= text.length()) return 0;
        return text.getSpans(Math.max(0, start), text.length(), ImageSpan.class).length;
    }

    /** The emoji's picture at size x size; null when the app has no such picture. */
    private static Drawable drawable(Context context, int id, int size) {
        try {
            Drawable d = ContextCompat.getDrawable(context, id);
            if (d == null) return null;
            d.setBounds(0, 0, size, size);
            return d;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
