package ak.im.utils;

import app.im.ContextBroadcaster;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The screen's size in pixels.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    private static DisplayMetrics metrics() {
        Resources res = ContextBroadcaster.getResource();
        return res != null ? res.getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    public static int screenWidth() {
        return metrics().widthPixels;
    }

    public static int screenHeight() {
        return metrics().heightPixels;
    }
}
