package app.im;

/**
 * The R.string values that the code reads under this name.
 */
public final class StringRes2 {
    private StringRes2() {
    }

    public static final int account_lock = R.string.account_lock;
    public static final int app_too_old = R.string.app_too_old;
    public static final int cancel = R.string.cancel;
    public static final int checknet_ing = R.string.checknet_ing;
    public static final int deleted_user = R.string.deleted_user;
    public static final int please_wait = R.string.please_wait;
    public static final int your_account_is_logged_in_other_device = R.string.your_account_is_logged_in_other_device;
}
