package app.im;

/**
 * The R.id values that the code reads under this name.
 */
public final class IdRes2 {
    private IdRes2() {
    }

    public static final int delete = R.id.delete;
    public static final int phone = R.id.phone;
}
