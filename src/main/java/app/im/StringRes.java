package app.im;

/**
 * The R.string values that the code reads under this name.
 */
public final class StringRes {
    private StringRes() {
    }

    public static final int akey_binding_hint = R.string.akey_binding_hint;
    public static final int app_name = R.string.app_name;
    public static final int app_not_installed = R.string.app_not_installed;
    public static final int approval_manage = R.string.approval_manage;
    public static final int approved_by_me = R.string.approved_by_me;
    public static final int authorized_device = R.string.authorized_device;
    public static final int cancel = R.string.cancel;
    public static final int cannot_reach_server = R.string.cannot_reach_server;
    public static final int cc_me = R.string.cc_me;
    public static final int default_server_host = R.string.default_server_host;
    public static final int delete_account_hint = R.string.delete_account_hint;
    public static final int float_window_limit_hint = R.string.float_window_limit_hint;
    public static final int go_to_settings = R.string.go_to_settings;
    public static final int information_other = R.string.information_other;
    public static final int information_self = R.string.information_self;
    public static final int launched_by_me = R.string.launched_by_me;
    public static final int left_bracket_number_right_bracket = R.string.left_bracket_number_right_bracket;
    public static final int lng_session_folder_chat_types = R.string.lng_session_folder_chat_types;
    public static final int lng_session_folder_chats = R.string.lng_session_folder_chats;
    public static final int logged_in_as = R.string.logged_in_as;
    public static final int logging_in = R.string.logging_in;
    public static final int login_server = R.string.login_server;
    public static final int master_device = R.string.master_device;
    public static final int media_file_does_not = R.string.media_file_does_not;
    public static final int miyun_classify_collection = R.string.miyun_classify_collection;
    public static final int miyun_classify_default = R.string.miyun_classify_default;
    public static final int new_privacy_guide = R.string.new_privacy_guide;
    public static final int nickname_remark_update = R.string.nickname_remark_update;
    public static final int ok = R.string.ok;
    public static final int please_input_account = R.string.please_input_account;
    public static final int please_input_password = R.string.please_input_password;
    public static final int please_wait = R.string.please_wait;
    public static final int privacy_cancel_btn = R.string.privacy_cancel_btn;
    public static final int privacy_content = R.string.privacy_content;
    public static final int privacy_ok_btn = R.string.privacy_ok_btn;
    public static final int privacy_privacy = R.string.privacy_privacy;
    public static final int privacy_title1 = R.string.privacy_title1;
    public static final int privacy_user_agreement = R.string.privacy_user_agreement;
    public static final int resource_Linux = R.string.resource_Linux;
    public static final int resource_OSX = R.string.resource_OSX;
    public static final int resource_windows = R.string.resource_windows;
    public static final int server_error_try_later = R.string.server_error_try_later;
    public static final int waiting = R.string.waiting;
    public static final int x_member = R.string.x_member;
    public static final int your_account_is_logged_in_other_device = R.string.your_account_is_logged_in_other_device;
}
