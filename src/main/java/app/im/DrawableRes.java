package app.im;

/**
 * The R.drawable values that the code reads under this name.
 */
public final class DrawableRes {
    private DrawableRes() {
    }

    public static final int abkey_rssi1 = R.drawable.abkey_rssi1;
    public static final int abkey_rssi2 = R.drawable.abkey_rssi2;
    public static final int abkey_rssi3 = R.drawable.abkey_rssi3;
    public static final int abkey_rssi4 = R.drawable.abkey_rssi4;
    public static final int ai_bot_head = R.drawable.ai_bot_head;
    public static final int app_logo = R.drawable.app_logo;
    public static final int bg_white_12 = R.drawable.bg_white_12;
    public static final int bg_white_12_bottom = R.drawable.bg_white_12_bottom;
    public static final int bg_white_12_no = R.drawable.bg_white_12_no;
    public static final int bg_white_12_top = R.drawable.bg_white_12_top;
    public static final int check_complaint = R.drawable.check_complaint;
    public static final int content_checkbox_default = R.drawable.content_checkbox_default;
    public static final int content_checkbox_focused = R.drawable.content_checkbox_focused;
    public static final int crown_one = R.drawable.crown_one;
    public static final int crown_three = R.drawable.crown_three;
    public static final int crown_two = R.drawable.crown_two;
    public static final int desktop_icon = R.drawable.desktop_icon;
    public static final int desktop_icon_sv = R.drawable.desktop_icon_sv;
    public static final int emoticon_add = R.drawable.emoticon_add;
    public static final int emoticon_place = R.drawable.emoticon_place;
    public static final int ic_approval = R.drawable.ic_approval;
    public static final int ic_cc_to_me = R.drawable.ic_cc_to_me;
    public static final int ic_default_bot = R.drawable.ic_default_bot;
    public static final int ic_default_channel = R.drawable.ic_default_channel;
    public static final int ic_default_male = R.drawable.ic_default_male;
    public static final int ic_default_server = R.drawable.ic_default_server;
    public static final int ic_lauched_approval = R.drawable.ic_lauched_approval;
    public static final int ic_other_op = R.drawable.ic_other_op;
    public static final int ic_other_tool_off = R.drawable.ic_other_tool_off;
    public static final int ic_other_tool_on = R.drawable.ic_other_tool_on;
    public static final int ic_user_forbidden = R.drawable.ic_user_forbidden;
    public static final int ic_user_selected = R.drawable.ic_user_selected;
    public static final int ic_user_unselect = R.drawable.ic_user_unselect;
    public static final int icon_file_docu = R.drawable.icon_file_docu;
    public static final int icon_file_music = R.drawable.icon_file_music;
    public static final int no_any_contacts = R.drawable.no_any_contacts;
    public static final int positive_sequence = R.drawable.positive_sequence;
    public static final int reverse_order = R.drawable.reverse_order;
    public static final int sec_title_selector = R.drawable.sec_title_selector;
    public static final int session_icon_destop = R.drawable.session_icon_destop;
    public static final int sex_man_icon = R.drawable.sex_man_icon;
    public static final int sex_woman_icon = R.drawable.sex_woman_icon;
    public static final int sign_banner = R.drawable.sign_banner;
    public static final int unsec_title_selector = R.drawable.unsec_title_selector;
}
