package ak.im.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The screen of an activity: its height and its width-to-height ratio.
 */
public final class ScreenUtil {
    private ScreenUtil() {
    }

    private static DisplayMetrics metrics(Activity activity) {
        DisplayMetrics m = new DisplayMetrics();
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(m);
            if (m.widthPixels > 0 && m.heightPixels > 0) return m;
            return activity.getResources().getDisplayMetrics();
        }
        return android.content.res.Resources.getSystem().getDisplayMetrics();
    }

    /** Width over height; an image narrower than this for its height is a long image. */
    public static double getRatioPixel(Activity activity) {
        DisplayMetrics m = metrics(activity);
        return m.heightPixels == 0 ? 0 : (double) m.widthPixels / m.heightPixels;
    }

    public static int getHeightPixels(Activity activity) {
        return metrics(activity).heightPixels;
    }
}
