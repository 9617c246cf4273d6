package app.im;

/**
 * The R.id values that the code reads under this name.
 */
public final class IdRes {
    private IdRes() {
    }

    public static final int abkey_device_address_tv = R.id.abkey_device_address_tv;
    public static final int address_book_akeyid_layout = R.id.address_book_akeyid_layout;
    public static final int address_book_akeyid_txt = R.id.address_book_akeyid_txt;
    public static final int address_book_avatar = R.id.address_book_avatar;
    public static final int address_book_gender = R.id.address_book_gender;
    public static final int address_book_nickname_txt = R.id.address_book_nickname_txt;
    public static final int address_book_remark_layout = R.id.address_book_remark_layout;
    public static final int address_book_remark_txt = R.id.address_book_remark_txt;
    public static final int address_is_select_view = R.id.address_is_select_view;
    public static final int akey_dialog_message = R.id.akey_dialog_message;
    public static final int akey_dialog_negative = R.id.akey_dialog_negative;
    public static final int akey_dialog_positive = R.id.akey_dialog_positive;
    public static final int akey_dialog_title = R.id.akey_dialog_title;
    public static final int akey_pg_hint = R.id.akey_pg_hint;
    public static final int akey_pg_title = R.id.akey_pg_title;
    public static final int alphabeticTxt = R.id.alphabeticTxt;
    public static final int arrow = R.id.arrow;
    public static final int back = R.id.back;
    public static final int binding_img = R.id.binding_img;
    public static final int btn = R.id.btn;
    public static final int btn_face_id = R.id.btn_face_id;
    public static final int cancel = R.id.cancel;
    public static final int check_box = R.id.check_box;
    public static final int checkbox_img = R.id.checkbox_img;
    public static final int code = R.id.code;
    public static final int content_list = R.id.content_list;
    public static final int count = R.id.count;
    public static final int countryList = R.id.countryList;
    public static final int day_text = R.id.day_text;
    public static final int device_name_txt = R.id.device_name_txt;
    public static final int device_rssi_img = R.id.device_rssi_img;
    public static final int error_hint = R.id.error_hint;
    public static final int forgetPassword = R.id.forgetPassword;
    public static final int ip = R.id.ip;
    public static final int iv_1 = R.id.iv_1;
    public static final int iv_other_op = R.id.iv_other_op;
    public static final int layout_change_security_code = R.id.layout_change_security_code;
    public static final int layout_face_id = R.id.layout_face_id;
    public static final int layout_stop_security_code = R.id.layout_stop_security_code;
    public static final int ll_search = R.id.ll_search;
    public static final int lv = R.id.lv;
    public static final int mTVEmpty = R.id.mTVEmpty;
    public static final int main_head = R.id.main_head;
    public static final int miyun_classify_item_count = R.id.miyun_classify_item_count;
    public static final int miyun_classify_item_title = R.id.miyun_classify_item_title;
    public static final int miyun_classify_item_view = R.id.miyun_classify_item_view;
    public static final int modify_btn = R.id.modify_btn;
    public static final int name = R.id.name;
    public static final int new_pwd_1 = R.id.new_pwd_1;
    public static final int new_pwd_2 = R.id.new_pwd_2;
    public static final int no_result = R.id.no_result;
    public static final int old_password_input_txt = R.id.old_password_input_txt;
    public static final int online = R.id.online;
    public static final int phone = R.id.phone;
    public static final int pullRefreshLayout = R.id.pullRefreshLayout;
    public static final int pwd_error_hint = R.id.pwd_error_hint;
    public static final int r_layout = R.id.r_layout;
    public static final int save_btn = R.id.save_btn;
    public static final int search = R.id.search;
    public static final int search_input = R.id.search_input;
    public static final int search_text = R.id.search_text;
    public static final int selectedCountryCode = R.id.selectedCountryCode;
    public static final int selectedCountryName = R.id.selectedCountryName;
    public static final int session_appversion = R.id.session_appversion;
    public static final int session_icon_img = R.id.session_icon_img;
    public static final int session_ip = R.id.session_ip;
    public static final int session_last_time = R.id.session_last_time;
    public static final int session_platform = R.id.session_platform;
    public static final int sidebar = R.id.sidebar;
    public static final int submit = R.id.submit;
    public static final int text_name = R.id.text_name;
    public static final int text_title = R.id.text_title;
    public static final int time = R.id.time;
    public static final int tips_txt = R.id.tips_txt;
    public static final int title = R.id.title;
    public static final int title_hint = R.id.title_hint;
    public static final int tv_2 = R.id.tv_2;
    public static final int tv_always = R.id.tv_always;
    public static final int tv_cancel = R.id.tv_cancel;
    public static final int tv_only_once = R.id.tv_only_once;
    public static final int tv_phone = R.id.tv_phone;
    public static final int tv_title_back = R.id.tv_title_back;
    public static final int tv_title_right = R.id.tv_title_right;
    public static final int version = R.id.version;
    public static final int view_head = R.id.view_head;
    public static final int wechat = R.id.wechat;
    public static final int wechat_circle = R.id.wechat_circle;
}
