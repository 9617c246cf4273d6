package app.im;

/**
 * The R.dimen values that the code reads under this name.
 */
public final class DimenRes {
    private DimenRes() {
    }

    public static final int folder_preview_item_divider_ml = R.dimen.folder_preview_item_divider_ml;
    public static final int folder_preview_item_divider_mr = R.dimen.folder_preview_item_divider_mr;
    public static final int label_item_ml = R.dimen.label_item_ml;
    public static final int label_item_mr = R.dimen.label_item_mr;
    public static final int open_file_bottom_layout_height = R.dimen.open_file_bottom_layout_height;
    public static final int open_file_item_height = R.dimen.open_file_item_height;
    public static final int recyclerview_item_divier_height = R.dimen.recyclerview_item_divier_height;
    public static final int ripple_radius = R.dimen.ripple_radius;
    public static final int ripple_stroke_width = R.dimen.ripple_stroke_width;
    public static final int search_bar_iv_ml2 = R.dimen.search_bar_iv_ml2;
    public static final int small_video_window_nick_height = R.dimen.small_video_window_nick_height;
    public static final int voip_control_bar_height = R.dimen.voip_control_bar_height;
    public static final int voip_title_bar_height = R.dimen.voip_title_bar_height;
}
