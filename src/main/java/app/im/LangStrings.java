package app.im;

/**
 * The R.string values that the code reads under this name.
 */
public final class LangStrings {
    private LangStrings() {
    }

    public static final int add_new_user_failure = R.string.add_new_user_failure;
    public static final int approval_reason_overflow_hint = R.string.approval_reason_overflow_hint;
    public static final int cancel_authorization_device = R.string.cancel_authorization_device;
    public static final int cancel_authorization_device_hint = R.string.cancel_authorization_device_hint;
    public static final int cancel_master_device = R.string.cancel_master_device;
    public static final int cancel_master_device_hint = R.string.cancel_master_device_hint;
    public static final int changeing_group = R.string.changeing_group;
    public static final int chat_set_5 = R.string.chat_set_5;
    public static final int check_failed_hint = R.string.check_failed_hint;
    public static final int complain_submint_10 = R.string.complain_submint_10;
    public static final int complain_submit_num = R.string.complain_submit_num;
    public static final int copy_success_tips = R.string.copy_success_tips;
    public static final int date_format = R.string.date_format;
    public static final int device_detail_force_out = R.string.device_detail_force_out;
    public static final int exiting_mixin = R.string.exiting_mixin;
    public static final int failed = R.string.failed;
    public static final int file_count_ex = R.string.file_count_ex;
    public static final int group_akey_id_modify_success = R.string.group_akey_id_modify_success;
    public static final int group_sign_close = R.string.group_sign_close;
    public static final int group_sign_open = R.string.group_sign_open;
    public static final int group_speak_five = R.string.group_speak_five;
    public static final int group_speak_no = R.string.group_speak_no;
    public static final int group_speak_ten = R.string.group_speak_ten;
    public static final int illegal_id_no = R.string.illegal_id_no;
    public static final int illegal_id_no_len = R.string.illegal_id_no_len;
    public static final int know = R.string.know;
    public static final int lng_deactivate_account_auto_set_error_alert = R.string.lng_deactivate_account_auto_set_error_alert;
    public static final int lng_group_message_storage_days_format = R.string.lng_group_message_storage_days_format;
    public static final int lng_group_message_storage_days_serverset = R.string.lng_group_message_storage_days_serverset;
    public static final int load_err_try_later = R.string.load_err_try_later;
    public static final int local_area_code = R.string.local_area_code;
    public static final int login_server_id = R.string.login_server_id;
    public static final int modify_failed = R.string.modify_failed;
    public static final int modify_success = R.string.modify_success;
    public static final int no_limit = R.string.no_limit;
    public static final int one_key_login_btn = R.string.one_key_login_btn;
    public static final int one_key_login_quite = R.string.one_key_login_quite;
    public static final int one_key_login_title = R.string.one_key_login_title;
    public static final int phone_should_not_be_null = R.string.phone_should_not_be_null;
    public static final int please_wait = R.string.please_wait;
    public static final int privacy_privacy = R.string.privacy_privacy;
    public static final int privacy_user_agreement = R.string.privacy_user_agreement;
    public static final int querying_pls_wait = R.string.querying_pls_wait;
    public static final int setting_akey_id = R.string.setting_akey_id;
    public static final int setting_group_alias = R.string.setting_group_alias;
    public static final int setting_group_black_board = R.string.setting_group_black_board;
    public static final int setting_screenshot_punish = R.string.setting_screenshot_punish;
    public static final int str_user_privacy_policy = R.string.str_user_privacy_policy;
    public static final int success = R.string.success;
    public static final int update_avatar_fail = R.string.update_avatar_fail;
    public static final int updateing_group = R.string.updateing_group;
    public static final int updateing_group_description = R.string.updateing_group_description;
    public static final int uploading_avatar_pls_wait = R.string.uploading_avatar_pls_wait;
}
