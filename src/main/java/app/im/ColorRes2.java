package app.im;

/**
 * The R.color values that the code reads under this name.
 */
public final class ColorRes2 {
    private ColorRes2() {
    }

    public static final int bonchat_txt_gray = R.color.bonchat_txt_gray;
    public static final int image_loading = R.color.image_loading;
    public static final int main_green = R.color.main_green;
    public static final int sec_title_unpress = R.color.sec_title_unpress;
    public static final int unsec_title_unpress = R.color.unsec_title_unpress;
}
