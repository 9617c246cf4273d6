package ak.im.utils;

import android.os.Build;

/**
 * What kind of device the app runs on.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** True on a phone with the Flyme system, whose build display names it. */
    public static boolean isMeizuFlymeOS() {
        String display = Build.DISPLAY;
        return (display != null && display.toLowerCase().contains("flyme"))
                || "meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
