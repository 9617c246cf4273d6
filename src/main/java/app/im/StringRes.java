package app.im;

/**
 * The R.string values that the code reads under this name.
 */
public final class StringRes {
    private StringRes() {
    }

    public static final int abkey_address = R.string.abkey_address;
    public static final int add_new_user_failure = R.string.add_new_user_failure;
    public static final int akey_bind_succ = R.string.akey_bind_succ;
    public static final int akey_binding_hint = R.string.akey_binding_hint;
    public static final int akey_status = R.string.akey_status;
    public static final int app_not_installed = R.string.app_not_installed;
    public static final int approval_manage = R.string.approval_manage;
    public static final int approved_by_me = R.string.approved_by_me;
    public static final int asim_id_colon = R.string.asim_id_colon;
    public static final int authorized_device = R.string.authorized_device;
    public static final int bot_id_colon = R.string.bot_id_colon;
    public static final int bot_qr_code = R.string.bot_qr_code;
    public static final int box_content_10 = R.string.box_content_10;
    public static final int box_content_47 = R.string.box_content_47;
    public static final int box_content_48 = R.string.box_content_48;
    public static final int box_content_5 = R.string.box_content_5;
    public static final int boxtalk_request_store = R.string.boxtalk_request_store;
    public static final int ca_phone = R.string.ca_phone;
    public static final int cancel = R.string.cancel;
    public static final int cc_me = R.string.cc_me;
    public static final int channel_id_colon = R.string.channel_id_colon;
    public static final int channel_qr_code = R.string.channel_qr_code;
    public static final int check_connection = R.string.check_connection;
    public static final int comlaint_list_12 = R.string.comlaint_list_12;
    public static final int comlaint_list_13 = R.string.comlaint_list_13;
    public static final int connection_exception_bind_abkey_failure = R.string.connection_exception_bind_abkey_failure;
    public static final int default_server_host = R.string.default_server_host;
    public static final int delete_failed = R.string.delete_failed;
    public static final int delete_success = R.string.delete_success;
    public static final int float_window_limit_hint = R.string.float_window_limit_hint;
    public static final int get_sms_again = R.string.get_sms_again;
    public static final int get_verify_code = R.string.get_verify_code;
    public static final int go_to_settings = R.string.go_to_settings;
    public static final int group_akey_id_colon = R.string.group_akey_id_colon;
    public static final int group_expired = R.string.group_expired;
    public static final int hint_copy_success = R.string.hint_copy_success;
    public static final int in_modify_pwd = R.string.in_modify_pwd;
    public static final int input_new_pwd_again = R.string.input_new_pwd_again;
    public static final int know = R.string.know;
    public static final int launched_by_me = R.string.launched_by_me;
    public static final int left_bracket_number_right_bracket = R.string.left_bracket_number_right_bracket;
    public static final int lng_group_message_storage_days_edit_invalid = R.string.lng_group_message_storage_days_edit_invalid;
    public static final int lng_security_passcode_close_action = R.string.lng_security_passcode_close_action;
    public static final int lng_security_passcode_close_alert = R.string.lng_security_passcode_close_alert;
    public static final int lng_security_passcode_close_tip = R.string.lng_security_passcode_close_tip;
    public static final int lng_session_folder_chat_types = R.string.lng_session_folder_chat_types;
    public static final int lng_session_folder_chats = R.string.lng_session_folder_chats;
    public static final int lng_syncall_erro = R.string.lng_syncall_erro;
    public static final int master_device = R.string.master_device;
    public static final int media_file_does_not = R.string.media_file_does_not;
    public static final int message_server_unavailable = R.string.message_server_unavailable;
    public static final int miyun_classify_collection = R.string.miyun_classify_collection;
    public static final int miyun_classify_default = R.string.miyun_classify_default;
    public static final int modify_failed = R.string.modify_failed;
    public static final int modify_phone = R.string.modify_phone;
    public static final int modify_success = R.string.modify_success;
    public static final int my_qr_code = R.string.my_qr_code;
    public static final int network_bind_abkey_failure = R.string.network_bind_abkey_failure;
    public static final int new_pwd = R.string.new_pwd;
    public static final int new_pwd_mismatch = R.string.new_pwd_mismatch;
    public static final int new_pwd_old_same = R.string.new_pwd_old_same;
    public static final int nickname_remark_update = R.string.nickname_remark_update;
    public static final int no_binding_id_but_akey_binded = R.string.no_binding_id_but_akey_binded;
    public static final int no_office_bind_abkey_failure = R.string.no_office_bind_abkey_failure;
    public static final int ok = R.string.ok;
    public static final int old_pwd = R.string.old_pwd;
    public static final int password_alter_success = R.string.password_alter_success;
    public static final int please_wait = R.string.please_wait;
    public static final int qr_code_save_fail = R.string.qr_code_save_fail;
    public static final int qr_code_saved_in_x = R.string.qr_code_saved_in_x;
    public static final int relieve = R.string.relieve;
    public static final int resource_Linux = R.string.resource_Linux;
    public static final int resource_OSX = R.string.resource_OSX;
    public static final int resource_windows = R.string.resource_windows;
    public static final int search = R.string.search;
    public static final int server_error_try_later = R.string.server_error_try_later;
    public static final int server_qr_code = R.string.server_qr_code;
    public static final int varified_verf_code_fail = R.string.varified_verf_code_fail;
    public static final int verifying_password = R.string.verifying_password;
    public static final int wait_binding = R.string.wait_binding;
    public static final int waiting = R.string.waiting;
    public static final int waiting_open_secmode = R.string.waiting_open_secmode;
    public static final int waiting_verify_passcode = R.string.waiting_verify_passcode;
    public static final int x_member = R.string.x_member;
}
