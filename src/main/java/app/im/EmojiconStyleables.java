package app.im;

/**
 * The R.styleable values of the emoji views' attributes (declare-styleable "Emojicon").
 */
public final class EmojiconStyleables {
    private EmojiconStyleables() {
    }

    public static final int[] Emojicon = R.styleable.Emojicon;
    public static final int Emojicon_emojiconSize = R.styleable.Emojicon_emojiconSize;
    public static final int Emojicon_emojiconAlignment = R.styleable.Emojicon_emojiconAlignment;
    public static final int Emojicon_emojiconUseSystemDefault = R.styleable.Emojicon_emojiconUseSystemDefault;
    public static final int Emojicon_hint = R.styleable.Emojicon_hint;
}
