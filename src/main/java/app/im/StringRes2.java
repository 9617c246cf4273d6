package app.im;

/**
 * The R.string values that the code reads under this name.
 */
public final class StringRes2 {
    private StringRes2() {
    }

    public static final int account_lock = R.string.account_lock;
    public static final int app_too_old = R.string.app_too_old;
    public static final int apply_info_query = R.string.apply_info_query;
    public static final int apply_info_remark_overflow_hint = R.string.apply_info_remark_overflow_hint;
    public static final int cancel = R.string.cancel;
    public static final int checknet_ing = R.string.checknet_ing;
    public static final int deleted_user = R.string.deleted_user;
    public static final int had_in_root_dir = R.string.had_in_root_dir;
    public static final int illegal_id_no = R.string.illegal_id_no;
    public static final int illegal_id_no_len = R.string.illegal_id_no_len;
    public static final int input_enterprise_ip_hint = R.string.input_enterprise_ip_hint;
    public static final int max_value = R.string.max_value;
    public static final int min_value = R.string.min_value;
    public static final int modify_failed = R.string.modify_failed;
    public static final int modify_success = R.string.modify_success;
    public static final int org_intro = R.string.org_intro;
    public static final int org_name = R.string.org_name;
    public static final int org_simple_intro = R.string.org_simple_intro;
    public static final int passcode_too_short = R.string.passcode_too_short;
    public static final int please_input_passcode = R.string.please_input_passcode;
    public static final int please_input_passcode_2 = R.string.please_input_passcode_2;
    public static final int please_input_passcode_double = R.string.please_input_passcode_double;
    public static final int please_input_passcode_error = R.string.please_input_passcode_error;
    public static final int please_wait = R.string.please_wait;
    public static final int querying_pls_wait = R.string.querying_pls_wait;
    public static final int review_index_add_too_much_x = R.string.review_index_add_too_much_x;
    public static final int set_enterprise_ip = R.string.set_enterprise_ip;
    public static final int sip_channel_name = R.string.sip_channel_name;
    public static final int unknow_error_open_failed = R.string.unknow_error_open_failed;
    public static final int vote_type_multi_no_limit = R.string.vote_type_multi_no_limit;
    public static final int vote_type_multi_x = R.string.vote_type_multi_x;
    public static final int vote_type_single = R.string.vote_type_single;
    public static final int waiting = R.string.waiting;
    public static final int your_account_is_logged_in_other_device = R.string.your_account_is_logged_in_other_device;
    public static final int yyyy_mm_dd_hh_mm = R.string.yyyy_mm_dd_hh_mm;
}
