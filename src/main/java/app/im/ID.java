package app.im;

/**
 * The R.id values that the code reads under this name.
 */
public final class ID {
    private ID() {
    }

    public static final int download_progress = R.id.download_progress;
    public static final int download_progress_layout = R.id.download_progress_layout;
    public static final int download_progress_txt = R.id.download_progress_txt;
    public static final int file_download_state = R.id.file_download_state;
    public static final int file_from = R.id.file_from;
    public static final int file_icon_img = R.id.file_icon_img;
    public static final int file_name = R.id.file_name;
    public static final int file_size = R.id.file_size;
    public static final int file_time = R.id.file_time;
    public static final int file_view = R.id.file_view;
    public static final int only_read_status = R.id.only_read_status;
    public static final int position = R.id.position;
    public static final int select_img = R.id.select_img;
}
