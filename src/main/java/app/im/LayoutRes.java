package app.im;

/**
 * The R.layout values that the code reads under this name.
 */
public final class LayoutRes {
    private LayoutRes() {
    }

    public static final int abkey_device_item = R.layout.abkey_device_item;
    public static final int abkey_keyfeedback = R.layout.abkey_keyfeedback;
    public static final int account_apply_popup_layout = R.layout.account_apply_popup_layout;
    public static final int activity_account_apply = R.layout.activity_account_apply;
    public static final int activity_add_server = R.layout.activity_add_server;
    public static final int activity_akey_launcher = R.layout.activity_akey_launcher;
    public static final int activity_auto_logout_time = R.layout.activity_auto_logout_time;
    public static final int activity_box_reset_pwd_success = R.layout.activity_box_reset_pwd_success;
    public static final int activity_box_talk_activited = R.layout.activity_box_talk_activited;
    public static final int activity_burn_layout = R.layout.activity_burn_layout;
    public static final int activity_cal_three_tee = R.layout.activity_cal_three_tee;
    public static final int activity_call = R.layout.activity_call;
    public static final int activity_change_phone = R.layout.activity_change_phone;
    public static final int activity_channel_org_intro = R.layout.activity_channel_org_intro;
    public static final int activity_complaint_detail = R.layout.activity_complaint_detail;
    public static final int activity_input_name = R.layout.activity_input_name;
    public static final int activity_label_layout = R.layout.activity_label_layout;
    public static final int activity_modify_phone = R.layout.activity_modify_phone;
    public static final int activity_set_storage_day = R.layout.activity_set_storage_day;
    public static final int activity_sign_detail = R.layout.activity_sign_detail;
    public static final int activity_sign_rank_list = R.layout.activity_sign_rank_list;
    public static final int activity_stamp_layout = R.layout.activity_stamp_layout;
    public static final int activity_start_layout = R.layout.activity_start_layout;
    public static final int activity_user_conflict = R.layout.activity_user_conflict;
    public static final int add_review_index_layout = R.layout.add_review_index_layout;
    public static final int address_book_item = R.layout.address_book_item;
    public static final int akey_dialog_layout = R.layout.akey_dialog_layout;
    public static final int akey_pg_dialog_layout = R.layout.akey_pg_dialog_layout;
    public static final int attach_single_item = R.layout.attach_single_item;
    public static final int base_fragment_layout = R.layout.base_fragment_layout;
    public static final int circle_avatar_layout = R.layout.circle_avatar_layout;
    public static final int complain_adapter_layout = R.layout.complain_adapter_layout;
    public static final int complaint_submit_layout = R.layout.complaint_submit_layout;
    public static final int contact_item = R.layout.contact_item;
    public static final int country_selector_activity = R.layout.country_selector_activity;
    public static final int custom_board = R.layout.custom_board;
    public static final int device_list = R.layout.device_list;
    public static final int device_list_title = R.layout.device_list_title;
    public static final int dialog_clearcache = R.layout.dialog_clearcache;
    public static final int dialog_for_audio_conf = R.layout.dialog_for_audio_conf;
    public static final int dialog_progress = R.layout.dialog_progress;
    public static final int dialog_progressbar_hor = R.layout.dialog_progressbar_hor;
    public static final int emoticon_adapter_layout = R.layout.emoticon_adapter_layout;
    public static final int emoticon_list_layout = R.layout.emoticon_list_layout;
    public static final int folder_preview_item = R.layout.folder_preview_item;
    public static final int fragment_fortune = R.layout.fragment_fortune;
    public static final int fragment_security_code = R.layout.fragment_security_code;
    public static final int fragment_shopping_mall = R.layout.fragment_shopping_mall;
    public static final int group_permission_activity = R.layout.group_permission_activity;
    public static final int input_content_layout = R.layout.input_content_layout;
    public static final int item_approval_in_details = R.layout.item_approval_in_details;
    public static final int item_cc_user = R.layout.item_cc_user;
    public static final int item_org_dep = R.layout.item_org_dep;
    public static final int item_public_group_ = R.layout.item_public_group_;
    public static final int king_grid_stamp_item = R.layout.king_grid_stamp_item;
    public static final int location_province = R.layout.location_province;
    public static final int miyun_classify_item = R.layout.miyun_classify_item;
    public static final int modify_asimid_layout_activity = R.layout.modify_asimid_layout_activity;
    public static final int modify_password_layout_activity = R.layout.modify_password_layout_activity;
    public static final int new_complaint_adapter_layout = R.layout.new_complaint_adapter_layout;
    public static final int online_sessions_item = R.layout.online_sessions_item;
    public static final int open_biometric_dialog = R.layout.open_biometric_dialog;
    public static final int open_file_layout = R.layout.open_file_layout;
    public static final int organization_edit_layout = R.layout.organization_edit_layout;
    public static final int organization_select_layout = R.layout.organization_select_layout;
    public static final int passcode_input = R.layout.passcode_input;
    public static final int pop_privacy = R.layout.pop_privacy;
    public static final int popu_account_list = R.layout.popu_account_list;
    public static final int reset_password_layout = R.layout.reset_password_layout;
    public static final int review_index_item = R.layout.review_index_item;
    public static final int select_org_item = R.layout.select_org_item;
    public static final int session_tag_chose_list_item = R.layout.session_tag_chose_list_item;
    public static final int session_tag_list_item = R.layout.session_tag_list_item;
    public static final int set_speak_frequency_activity = R.layout.set_speak_frequency_activity;
    public static final int sign_rank_layout = R.layout.sign_rank_layout;
    public static final int text_item = R.layout.text_item;
    public static final int unbinding_phonenumber_layout = R.layout.unbinding_phonenumber_layout;
    public static final int user_info_modify_activity = R.layout.user_info_modify_activity;
    public static final int user_list_activity_layout = R.layout.user_list_activity_layout;
    public static final int video_conf_popup_layout = R.layout.video_conf_popup_layout;
    public static final int view_photopreview = R.layout.view_photopreview;
}
