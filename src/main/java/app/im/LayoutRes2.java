package app.im;

/**
 * The R.layout values that the code reads under this name.
 */
public final class LayoutRes2 {
    private LayoutRes2() {
    }

    public static final int activity_noshot_preview = R.layout.activity_noshot_preview;
    public static final int open_file_item = R.layout.open_file_item;
    public static final int vote_type_item = R.layout.vote_type_item;
}
