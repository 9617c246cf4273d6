package app.im;

/**
 * The R.color values that the code reads under this name.
 */
public final class ColorRes {
    private ColorRes() {
    }

    public static final int black_33 = R.color.black_33;
    public static final int blue_3c = R.color.blue_3c;
    public static final int red_f3 = R.color.red_f3;
    public static final int title_bar_plain = R.color.title_bar_plain;
    public static final int title_bar_security = R.color.title_bar_security;
}
