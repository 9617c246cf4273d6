package app.im;

/**
 * The R.mipmap values that the code reads under this name.
 */
public final class MipmapRes {
    private MipmapRes() {
    }

    public static final int app_logo = R.mipmap.app_logo;
}
