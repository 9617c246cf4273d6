package app.im;

/**
 * The R.color values that the code reads under this name.
 */
public final class ColorRes {
    private ColorRes() {
    }

    public static final int black = R.color.black;
    public static final int black_33 = R.color.black_33;
    public static final int blue_3c = R.color.blue_3c;
    public static final int bonchat_enable_gray = R.color.bonchat_enable_gray;
    public static final int bonchat_text_black = R.color.bonchat_text_black;
    public static final int gray = R.color.gray;
    public static final int main_green = R.color.main_green;
    public static final int recycler_view_divider_color = R.color.recycler_view_divider_color;
    public static final int red_f3 = R.color.red_f3;
    public static final int title_bar_plain = R.color.title_bar_plain;
    public static final int title_bar_security = R.color.title_bar_security;
    public static final int white_bg_divider_color = R.color.white_bg_divider_color;
}
