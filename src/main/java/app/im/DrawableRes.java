package app.im;

/**
 * The R.drawable values that the code reads under this name.
 */
public final class DrawableRes {
    private DrawableRes() {
    }

    public static final int content_checkbox_default = R.drawable.content_checkbox_default;
    public static final int content_checkbox_focused = R.drawable.content_checkbox_focused;
    public static final int emoticon_add = R.drawable.emoticon_add;
    public static final int emoticon_place = R.drawable.emoticon_place;
    public static final int ic_approval = R.drawable.ic_approval;
    public static final int ic_cc_to_me = R.drawable.ic_cc_to_me;
    public static final int ic_lauched_approval = R.drawable.ic_lauched_approval;
    public static final int session_icon_destop = R.drawable.session_icon_destop;
}
