package app.im;

/**
 * The R.layout values that the code reads under this name.
 */
public final class LayoutRes {
    private LayoutRes() {
    }

    public static final int activity_akey_launcher = R.layout.activity_akey_launcher;
    public static final int activity_auto_logout_time = R.layout.activity_auto_logout_time;
    public static final int activity_box_reset_pwd_success = R.layout.activity_box_reset_pwd_success;
    public static final int activity_box_talk_activited = R.layout.activity_box_talk_activited;
    public static final int activity_channel_org_intro = R.layout.activity_channel_org_intro;
    public static final int activity_main_interim = R.layout.activity_main_interim;
    public static final int activity_start_layout = R.layout.activity_start_layout;
    public static final int activity_user_conflict = R.layout.activity_user_conflict;
    public static final int add_review_index_layout = R.layout.add_review_index_layout;
    public static final int akey_dialog_layout = R.layout.akey_dialog_layout;
    public static final int akey_pg_dialog_layout = R.layout.akey_pg_dialog_layout;
    public static final int attach_single_item = R.layout.attach_single_item;
    public static final int base_fragment_layout = R.layout.base_fragment_layout;
    public static final int custom_board = R.layout.custom_board;
    public static final int device_list = R.layout.device_list;
    public static final int device_list_title = R.layout.device_list_title;
    public static final int dialog_progress = R.layout.dialog_progress;
    public static final int emoticon_adapter_layout = R.layout.emoticon_adapter_layout;
    public static final int emoticon_list_layout = R.layout.emoticon_list_layout;
    public static final int input_content_layout = R.layout.input_content_layout;
    public static final int item_approval_in_details = R.layout.item_approval_in_details;
    public static final int item_cc_user = R.layout.item_cc_user;
    public static final int item_org_dep = R.layout.item_org_dep;
    public static final int miyun_classify_item = R.layout.miyun_classify_item;
    public static final int online_sessions_item = R.layout.online_sessions_item;
    public static final int open_file_layout = R.layout.open_file_layout;
    public static final int passcode_input = R.layout.passcode_input;
    public static final int pop_privacy = R.layout.pop_privacy;
    public static final int popu_account_list = R.layout.popu_account_list;
    public static final int review_index_item = R.layout.review_index_item;
    public static final int select_org_item = R.layout.select_org_item;
    public static final int session_tag_chose_list_item = R.layout.session_tag_chose_list_item;
    public static final int session_tag_list_item = R.layout.session_tag_list_item;
    public static final int set_speak_frequency_activity = R.layout.set_speak_frequency_activity;
    public static final int text_item = R.layout.text_item;
}
