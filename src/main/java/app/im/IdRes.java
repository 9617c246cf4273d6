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
    public static final int btn_login = R.id.btn_login;
    public static final int btn_login_again = R.id.btn_login_again;
    public static final int codeInput = R.id.codeInput;
    public static final int glide_tag_id = R.id.glide_tag_id;
    public static final int iv_account_list = R.id.iv_account_list;
    public static final int logoLayout = R.id.logoLayout;
    public static final int main_head = R.id.main_head;
    public static final int tvAgree = R.id.tvAgree;
    public static final int tvCancel = R.id.tvCancel;
    public static final int tvPrivacyGuide = R.id.tvPrivacyGuide;
    public static final int tv_conflict_reason = R.id.tv_conflict_reason;
    public static final int tv_logged_in = R.id.tv_logged_in;
    public static final int tv_server = R.id.tv_server;
    public static final int tv_title_back = R.id.tv_title_back;
    public static final int tv_title_right = R.id.tv_title_right;
}
