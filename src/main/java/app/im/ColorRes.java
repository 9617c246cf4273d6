package app.im;

/**
 * The R.color values that the code reads under this name.
 */
public final class ColorRes {
    private ColorRes() {
    }

    public static final int ak_theme_black = R.color.ak_theme_black;
    public static final int black = R.color.black;
    public static final int black_33 = R.color.black_33;
    public static final int blackish_green = R.color.blackish_green;
    public static final int blue_3c = R.color.blue_3c;
    public static final int blue_bonchat = R.color.blue_bonchat;
    public static final int bonchat_enable_gray = R.color.bonchat_enable_gray;
    public static final int bonchat_text_black = R.color.bonchat_text_black;
    public static final int bonchat_txt_gray = R.color.bonchat_txt_gray;
    public static final int btn_login_beep = R.color.btn_login_beep;
    public static final int btn_red = R.color.btn_red;
    public static final int cancel_read = R.color.cancel_read;
    public static final int chat_bg = R.color.chat_bg;
    public static final int darkgray = R.color.darkgray;
    public static final int download_tab_selected = R.color.download_tab_selected;
    public static final int download_tab_unselect = R.color.download_tab_unselect;
    public static final int gray = R.color.gray;
    public static final int grayText = R.color.grayText;
    public static final int gray_99 = R.color.gray_99;
    public static final int gray_c7 = R.color.gray_c7;
    public static final int gray_d8 = R.color.gray_d8;
    public static final int green_68 = R.color.green_68;
    public static final int grey = R.color.grey;
    public static final int had_download = R.color.had_download;
    public static final int image_loading = R.color.image_loading;
    public static final int lightgray = R.color.lightgray;
    public static final int lightred = R.color.lightred;
    public static final int main_green = R.color.main_green;
    public static final int message_color_default = R.color.message_color_default;
    public static final int notice_type_unselect = R.color.notice_type_unselect;
    public static final int notification_bg = R.color.notification_bg;
    public static final int recycler_view_divider_color = R.color.recycler_view_divider_color;
    public static final int red = R.color.red;
    public static final int red_f3 = R.color.red_f3;
    public static final int red_f4 = R.color.red_f4;
    public static final int sec_title_txt_color = R.color.sec_title_txt_color;
    public static final int sec_title_unpress = R.color.sec_title_unpress;
    public static final int sign_rank_one = R.color.sign_rank_one;
    public static final int sign_rank_other = R.color.sign_rank_other;
    public static final int sign_rank_three = R.color.sign_rank_three;
    public static final int sign_rank_two = R.color.sign_rank_two;
    public static final int slide_menu_light_txt_color = R.color.slide_menu_light_txt_color;
    public static final int title_bar_plain = R.color.title_bar_plain;
    public static final int title_bar_security = R.color.title_bar_security;
    public static final int topic_color = R.color.topic_color;
    public static final int transparent_absolute = R.color.transparent_absolute;
    public static final int un_download = R.color.un_download;
    public static final int unsec_title_txt_color = R.color.unsec_title_txt_color;
    public static final int unsec_title_unpress = R.color.unsec_title_unpress;
    public static final int user_protocol_hint_txt_color = R.color.user_protocol_hint_txt_color;
    public static final int water_mark_bg = R.color.water_mark_bg;
    public static final int water_mark_text = R.color.water_mark_text;
    public static final int water_mark_text_dark = R.color.water_mark_text_dark;
    public static final int white = R.color.white;
    public static final int white6 = R.color.white6;
    public static final int white_bg_divider_color = R.color.white_bg_divider_color;
    public static final int white_ee = R.color.white_ee;
    public static final int yellow_64 = R.color.yellow_64;
}
