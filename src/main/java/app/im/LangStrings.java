package app.im;

/**
 * The R.string values that the code reads under this name.
 */
public final class LangStrings {
    private LangStrings() {
    }

    public static final int approval_reason_overflow_hint = R.string.approval_reason_overflow_hint;
    public static final int cancel_authorization_device = R.string.cancel_authorization_device;
    public static final int cancel_authorization_device_hint = R.string.cancel_authorization_device_hint;
    public static final int cancel_master_device = R.string.cancel_master_device;
    public static final int cancel_master_device_hint = R.string.cancel_master_device_hint;
    public static final int date_format = R.string.date_format;
    public static final int device_detail_force_out = R.string.device_detail_force_out;
    public static final int exiting_mixin = R.string.exiting_mixin;
    public static final int failed = R.string.failed;
    public static final int file_count_ex = R.string.file_count_ex;
    public static final int lng_deactivate_account_auto_set_error_alert = R.string.lng_deactivate_account_auto_set_error_alert;
    public static final int local_area_code = R.string.local_area_code;
    public static final int success = R.string.success;
}
