package app.im;

/**
 * The R.string values that the code reads under this name.
 */
public final class LangStrings {
    private LangStrings() {
    }

    public static final int local_area_code = R.string.local_area_code;
}
