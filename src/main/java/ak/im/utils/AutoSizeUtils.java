package ak.im.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Screen adaptation: the screen's size, and going back to the system density for a screen (such
 * as a system dialog) that must not be scaled.
 */
public final class AutoSizeUtils {
    private AutoSizeUtils() {
    }

    /** Puts the system's density back on the activity and the application. */
    public static void cancelAutoSize(Activity activity) {
        if (activity == null) return;
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        restore(activity.getResources().getDisplayMetrics(), system);
        if (activity.getApplication() != null) {
            restore(activity.getApplication().getResources().getDisplayMetrics(), system);
        }
    }

    private static void restore(DisplayMetrics target, DisplayMetrics system) {
        target.density = system.density;
        target.densityDpi = system.densityDpi;
        target.scaledDensity = system.scaledDensity;
        target.xdpi = system.xdpi;
        target.ydpi = system.ydpi;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The context's screen size and density, for logs. */
    public static String getScreenInfo(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return String.format(Locale.US, "%dx%d density:%.2f dpi:%d scaledDensity:%.2f",
                m.widthPixels, m.heightPixels, m.density, m.densityDpi, m.scaledDensity);
    }
}
