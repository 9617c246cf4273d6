package app.im;

/**
 * The R.id values that the code reads under this name.
 */
public final class IdRes {
    private IdRes() {
    }

    public static final int accountInput = R.id.accountInput;
    public static final int akey_dialog_message = R.id.akey_dialog_message;
    public static final int akey_dialog_negative = R.id.akey_dialog_negative;
    public static final int akey_dialog_positive = R.id.akey_dialog_positive;
    public static final int akey_dialog_title = R.id.akey_dialog_title;
    public static final int akey_pg_hint = R.id.akey_pg_hint;
    public static final int akey_pg_title = R.id.akey_pg_title;
    public static final int arrow = R.id.arrow;
    public static final int btn_login = R.id.btn_login;
    public static final int btn_login_again = R.id.btn_login_again;
    public static final int check_box = R.id.check_box;
    public static final int checkbox_img = R.id.checkbox_img;
    public static final int codeInput = R.id.codeInput;
    public static final int count = R.id.count;
    public static final int glide_tag_id = R.id.glide_tag_id;
    public static final int ip = R.id.ip;
    public static final int iv_account_list = R.id.iv_account_list;
    public static final int logoLayout = R.id.logoLayout;
    public static final int lv = R.id.lv;
    public static final int main_head = R.id.main_head;
    public static final int miyun_classify_item_count = R.id.miyun_classify_item_count;
    public static final int miyun_classify_item_title = R.id.miyun_classify_item_title;
    public static final int miyun_classify_item_view = R.id.miyun_classify_item_view;
    public static final int name = R.id.name;
    public static final int online = R.id.online;
    public static final int r_layout = R.id.r_layout;
    public static final int session_appversion = R.id.session_appversion;
    public static final int session_icon_img = R.id.session_icon_img;
    public static final int session_ip = R.id.session_ip;
    public static final int session_last_time = R.id.session_last_time;
    public static final int session_platform = R.id.session_platform;
    public static final int text_name = R.id.text_name;
    public static final int text_title = R.id.text_title;
    public static final int time = R.id.time;
    public static final int title = R.id.title;
    public static final int tvAgree = R.id.tvAgree;
    public static final int tvCancel = R.id.tvCancel;
    public static final int tvPrivacyGuide = R.id.tvPrivacyGuide;
    public static final int tv_always = R.id.tv_always;
    public static final int tv_cancel = R.id.tv_cancel;
    public static final int tv_conflict_reason = R.id.tv_conflict_reason;
    public static final int tv_logged_in = R.id.tv_logged_in;
    public static final int tv_only_once = R.id.tv_only_once;
    public static final int tv_server = R.id.tv_server;
    public static final int tv_title_back = R.id.tv_title_back;
    public static final int tv_title_right = R.id.tv_title_right;
    public static final int version = R.id.version;
    public static final int view_head = R.id.view_head;
    public static final int wechat = R.id.wechat;
    public static final int wechat_circle = R.id.wechat_circle;
}
