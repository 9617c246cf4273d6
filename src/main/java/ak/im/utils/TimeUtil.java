/*
 * Static forwards to DateUtils for the current time as DateUtils corrects it, and for rendering
 * times for display or by a pattern; the class keeps no state.
 */
package ak.im.utils;

import android.content.Context;

/**
 * The server-corrected time and its display.
 */
public final class TimeUtil {
    private TimeUtil() {
    }

    public static long getRightTime() {
        return DateUtils.getRightTime();
    }

    public static String getDisplayTime(Context context, String millis) {
        return DateUtils.getDisplayTime(context, millis);
    }

    public static String getFormatedTime(long time, String pattern) {
        return DateUtils.getFormatedTime(time, pattern);
    }
}
