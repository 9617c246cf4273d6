package app.im;

/**
 * The R.layout values that the code reads under this name.
 */
public final class LayoutRes {
    private LayoutRes() {
    }

    public static final int activity_akey_launcher = R.layout.activity_akey_launcher;
    public static final int activity_main_interim = R.layout.activity_main_interim;
    public static final int activity_start_layout = R.layout.activity_start_layout;
    public static final int activity_user_conflict = R.layout.activity_user_conflict;
    public static final int akey_dialog_layout = R.layout.akey_dialog_layout;
    public static final int akey_pg_dialog_layout = R.layout.akey_pg_dialog_layout;
    public static final int pop_privacy = R.layout.pop_privacy;
    public static final int popu_account_list = R.layout.popu_account_list;
}
