package app.im;

/**
 * The R.drawable values that the code reads under this name.
 */
public final class DrawableRes2 {
    private DrawableRes2() {
    }

    public static final int btn_gray_rectangle_sign = R.drawable.btn_gray_rectangle_sign;
    public static final int btn_positive_pressed = R.drawable.btn_positive_pressed;
    public static final int btn_positive_selector = R.drawable.btn_positive_selector;
    public static final int btn_positive_unpress = R.drawable.btn_positive_unpress;
    public static final int burn_voice_play_anim = R.drawable.burn_voice_play_anim;
    public static final int button_solid_background = R.drawable.button_solid_background;
    public static final int clickable_background = R.drawable.clickable_background;
    public static final int content_checkbox_empty = R.drawable.content_checkbox_empty;
    public static final int content_checkbox_focused = R.drawable.content_checkbox_focused;
    public static final int fingerlight = R.drawable.fingerlight;
    public static final int flash_green = R.drawable.flash_green;
    public static final int flash_white = R.drawable.flash_white;
    public static final int green_button_frame_can_not_presse = R.drawable.green_button_frame_can_not_presse;
    public static final int ic_account_apply_display_pwd = R.drawable.ic_account_apply_display_pwd;
    public static final int ic_account_apply_hide_pwd = R.drawable.ic_account_apply_hide_pwd;
    public static final int ic_open_file_selected = R.drawable.ic_open_file_selected;
    public static final int ic_user_forbidden = R.drawable.ic_user_forbidden;
    public static final int ic_user_selected = R.drawable.ic_user_selected;
    public static final int ic_user_unselect = R.drawable.ic_user_unselect;
    public static final int ic_vote_op_minus = R.drawable.ic_vote_op_minus;
    public static final int ic_workflow_attach_add = R.drawable.ic_workflow_attach_add;
    public static final int icon_file_folder = R.drawable.icon_file_folder;
    public static final int icon_file_picture = R.drawable.icon_file_picture;
    public static final int natural_green = R.drawable.natural_green;
    public static final int natural_write = R.drawable.natural_write;
    public static final int pictures_no = R.drawable.pictures_no;
    public static final int sec_title_selector = R.drawable.sec_title_selector;
    public static final int sidebar_background = R.drawable.sidebar_background;
    public static final int skey_gray = R.drawable.skey_gray;
    public static final int unsec_title_selector = R.drawable.unsec_title_selector;
}
