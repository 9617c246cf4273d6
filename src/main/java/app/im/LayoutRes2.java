package app.im;

/**
 * The R.layout values that the code reads under this name.
 */
public final class LayoutRes2 {
    private LayoutRes2() {
    }

    public static final int activity_noshot_preview = R.layout.activity_noshot_preview;
    public static final int chat_uitl_op_item = R.layout.chat_uitl_op_item;
    public static final int contact_expand_item = R.layout.contact_expand_item;
    public static final int open_file_item = R.layout.open_file_item;
    public static final int search_result_more_item = R.layout.search_result_more_item;
    public static final int search_result_msg_item = R.layout.search_result_msg_item;
    public static final int search_result_remote_item = R.layout.search_result_remote_item;
    public static final int search_result_title_item = R.layout.search_result_title_item;
    public static final int search_result_u_g_item = R.layout.search_result_u_g_item;
    public static final int second_level_article_item = R.layout.second_level_article_item;
    public static final int select_org_item = R.layout.select_org_item;
    public static final int vote_type_item = R.layout.vote_type_item;
}
