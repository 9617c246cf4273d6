package app.im;

/**
 * The R.id values that the code reads under this name.
 */
public final class ViewIds {
    private ViewIds() {
    }

    public static final int abkey_lock_anim = R.id.abkey_lock_anim;
    public static final int avatar_img = R.id.avatar_img;
    public static final int back = R.id.back;
    public static final int bottom_btn = R.id.bottom_btn;
    public static final int btn_hungup = R.id.btn_hungup;
    public static final int btn_mute = R.id.btn_mute;
    public static final int btn_query = R.id.btn_query;
    public static final int btn_save = R.id.btn_save;
    public static final int btn_save_only = R.id.btn_save_only;
    public static final int btn_transmit = R.id.btn_transmit;
    public static final int btn_video = R.id.btn_video;
    public static final int cancel_btn = R.id.cancel_btn;
    public static final int confirm_btn = R.id.confirm_btn;
    public static final int device_ip = R.id.device_ip;
    public static final int device_name = R.id.device_name;
    public static final int device_time = R.id.device_time;
    public static final int device_version = R.id.device_version;
    public static final int eight = R.id.eight;
    public static final int et_id_no = R.id.et_id_no;
    public static final int et_phone = R.id.et_phone;
    public static final int five = R.id.five;
    public static final int four = R.id.four;
    public static final int iv_avatar = R.id.iv_avatar;
    public static final int iv_voter = R.id.iv_voter;
    public static final int ll_save_transmit = R.id.ll_save_transmit;
    public static final int lock_front_content = R.id.lock_front_content;
    public static final int login_out = R.id.login_out;
    public static final int main_head = R.id.main_head;
    public static final int master = R.id.master;
    public static final int mute_title_tv = R.id.mute_title_tv;
    public static final int nick_name_txt = R.id.nick_name_txt;
    public static final int old_password_input_txt = R.id.old_password_input_txt;
    public static final int one = R.id.one;
    public static final int online = R.id.online;
    public static final int pl_canle_button = R.id.pl_canle_button;
    public static final int pl_message_text = R.id.pl_message_text;
    public static final int pl_pattern = R.id.pl_pattern;
    public static final int qr_code_img = R.id.qr_code_img;
    public static final int rv_apply_info = R.id.rv_apply_info;
    public static final int rv_vote_info = R.id.rv_vote_info;
    public static final int seven = R.id.seven;
    public static final int six = R.id.six;
    public static final int three = R.id.three;
    public static final int tv_alias = R.id.tv_alias;
    public static final int tv_nickname = R.id.tv_nickname;
    public static final int tv_title_back = R.id.tv_title_back;
    public static final int tv_voip_join_status = R.id.tv_voip_join_status;
    public static final int tv_vote_feedback = R.id.tv_vote_feedback;
    public static final int tv_vote_nick = R.id.tv_vote_nick;
    public static final int two = R.id.two;
    public static final int voip_camera_view = R.id.voip_camera_view;
    public static final int voip_hungup_view = R.id.voip_hungup_view;
    public static final int voip_join_status_view = R.id.voip_join_status_view;
    public static final int voip_mute_view = R.id.voip_mute_view;
}
