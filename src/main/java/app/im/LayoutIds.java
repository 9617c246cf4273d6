package app.im;

/**
 * The R.layout values that the code reads under this name.
 */
public final class LayoutIds {
    private LayoutIds() {
    }

    public static final int activity_device_detail = R.layout.activity_device_detail;
    public static final int activity_fcm_tips = R.layout.activity_fcm_tips;
}
