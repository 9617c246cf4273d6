package app.im;

/**
 * The R.id values that the code reads under this name.
 */
public final class ViewIds {
    private ViewIds() {
    }

    public static final int back = R.id.back;
    public static final int cancel_btn = R.id.cancel_btn;
    public static final int device_ip = R.id.device_ip;
    public static final int device_name = R.id.device_name;
    public static final int device_time = R.id.device_time;
    public static final int device_version = R.id.device_version;
    public static final int login_out = R.id.login_out;
    public static final int master = R.id.master;
    public static final int online = R.id.online;
    public static final int tv_title_back = R.id.tv_title_back;
}
