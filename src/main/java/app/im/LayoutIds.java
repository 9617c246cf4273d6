package app.im;

/**
 * The R.layout values that the code reads under this name.
 */
public final class LayoutIds {
    private LayoutIds() {
    }

    public static final int abkey_lock = R.layout.abkey_lock;
    public static final int activity_binding_phone = R.layout.activity_binding_phone;
    public static final int activity_box_talk_register = R.layout.activity_box_talk_register;
    public static final int activity_complain = R.layout.activity_complain;
    public static final int activity_complain_submit = R.layout.activity_complain_submit;
    public static final int activity_device_detail = R.layout.activity_device_detail;
    public static final int activity_discover = R.layout.activity_discover;
    public static final int activity_email_register = R.layout.activity_email_register;
    public static final int activity_fcm_tips = R.layout.activity_fcm_tips;
    public static final int activity_query_apply = R.layout.activity_query_apply;
    public static final int activity_voter_layout = R.layout.activity_voter_layout;
    public static final int pl_base_pattern_activity = R.layout.pl_base_pattern_activity;
    public static final int popuwindow_privacy_layout = R.layout.popuwindow_privacy_layout;
    public static final int qrcode_layout_activity = R.layout.qrcode_layout_activity;
    public static final int validation_password = R.layout.validation_password;
    public static final int video_conf_manage_item = R.layout.video_conf_manage_item;
}
