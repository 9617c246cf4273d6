package app.im;

/**
 * The R.drawable values that the code reads under this name.
 */
public final class DrawableRes2 {
    private DrawableRes2() {
    }

    public static final int clickable_background = R.drawable.clickable_background;
    public static final int content_checkbox_empty = R.drawable.content_checkbox_empty;
    public static final int content_checkbox_focused = R.drawable.content_checkbox_focused;
    public static final int ic_open_file_selected = R.drawable.ic_open_file_selected;
    public static final int ic_user_selected = R.drawable.ic_user_selected;
    public static final int ic_user_unselect = R.drawable.ic_user_unselect;
    public static final int ic_vote_op_minus = R.drawable.ic_vote_op_minus;
    public static final int ic_workflow_attach_add = R.drawable.ic_workflow_attach_add;
    public static final int icon_file_picture = R.drawable.icon_file_picture;
    public static final int sidebar_background = R.drawable.sidebar_background;
}
