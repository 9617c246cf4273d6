package app.im;

/**
 * The R.style values that the code reads under this name.
 */
public final class StyleRes {
    private StyleRes() {
    }

    public static final int AnimBottom = R.style.AnimBottom;
    public static final int popwindow_anim_style = R.style.popwindow_anim_style;
}
