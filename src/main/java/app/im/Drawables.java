package app.im;

/**
 * The R.drawable values that the code reads under this name.
 */
public final class Drawables {
    private Drawables() {
    }

    public static final int app_logo = R.drawable.app_logo;
}
