/*
 * Screen width and height come from ContextBroadcaster's resources, or the system's when it gives
 * none; the status bar height and the dip conversion use the given context's resources instead.
 */
package ak.im.utils;

import app.im.ContextBroadcaster;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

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

    /** The height of the status bar, from the system's dimension; 24dp when it has none. */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // Looks up the platform's status_bar_height dimension by name; an id of 0 means it was not
        // found, so the 24dp fallback is used.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) return res.getDimensionPixelSize(id);
        return dipToPx(context, 24f);
    }

    public static int dipToPx(Context context, float dip) {
        // Rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()));
    }
}
