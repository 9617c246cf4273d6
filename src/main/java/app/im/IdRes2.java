package app.im;

/**
 * The R.id values that the code reads under this name.
 */
public final class IdRes2 {
    private IdRes2() {
    }

    public static final int accountInput = R.id.accountInput;
    public static final int back = R.id.back;
    public static final int backnum = R.id.backnum;
    public static final int check = R.id.check;
    public static final int checkDetailsTV = R.id.checkDetailsTV;
    public static final int codeInput = R.id.codeInput;
    public static final int confirm = R.id.confirm;
    public static final int delete = R.id.delete;
    public static final int dialog_progress = R.id.dialog_progress;
    public static final int edittext1 = R.id.edittext1;
    public static final int edittext2 = R.id.edittext2;
    public static final int edittext3 = R.id.edittext3;
    public static final int edittext4 = R.id.edittext4;
    public static final int edittext5 = R.id.edittext5;
    public static final int edittext6 = R.id.edittext6;
    public static final int fragmentViewStub = R.id.fragmentViewStub;
    public static final int go = R.id.go;
    public static final int ic_app_icon = R.id.ic_app_icon;
    public static final int img = R.id.img;
    public static final int img0 = R.id.img0;
    public static final int img1 = R.id.img1;
    public static final int img2 = R.id.img2;
    public static final int img3 = R.id.img3;
    public static final int input_cfm_btn = R.id.input_cfm_btn;
    public static final int input_txt = R.id.input_txt;
    public static final int iv = R.id.iv;
    public static final int iv_add_index = R.id.iv_add_index;
    public static final int iv_avatar = R.id.iv_avatar;
    public static final int iv_check = R.id.iv_check;
    public static final int iv_delete = R.id.iv_delete;
    public static final int iv_icon = R.id.iv_icon;
    public static final int iv_org_dep_pre = R.id.iv_org_dep_pre;
    public static final int iv_other_op = R.id.iv_other_op;
    public static final int iv_vote_type_select = R.id.iv_vote_type_select;
    public static final int num0 = R.id.num0;
    public static final int num1 = R.id.num1;
    public static final int num2 = R.id.num2;
    public static final int num3 = R.id.num3;
    public static final int num4 = R.id.num4;
    public static final int num5 = R.id.num5;
    public static final int num6 = R.id.num6;
    public static final int num7 = R.id.num7;
    public static final int num8 = R.id.num8;
    public static final int num9 = R.id.num9;
    public static final int one = R.id.one;
    public static final int phone = R.id.phone;
    public static final int text2 = R.id.text2;
    public static final int text_error = R.id.text_error;
    public static final int three = R.id.three;
    public static final int tv_1 = R.id.tv_1;
    public static final int tv_2 = R.id.tv_2;
    public static final int tv_approval_key = R.id.tv_approval_key;
    public static final int tv_approval_value = R.id.tv_approval_value;
    public static final int tv_channel_org_intro = R.id.tv_channel_org_intro;
    public static final int tv_channel_org_name = R.id.tv_channel_org_name;
    public static final int tv_dep = R.id.tv_dep;
    public static final int tv_index = R.id.tv_index;
    public static final int tv_max = R.id.tv_max;
    public static final int tv_min = R.id.tv_min;
    public static final int tv_name = R.id.tv_name;
    public static final int tv_op_item = R.id.tv_op_item;
    public static final int tv_org = R.id.tv_org;
    public static final int tv_title_back = R.id.tv_title_back;
    public static final int tv_vote_type_des = R.id.tv_vote_type_des;
    public static final int tv_vote_x_ticket = R.id.tv_vote_x_ticket;
    public static final int two = R.id.two;
    public static final int zero = R.id.zero;
}
