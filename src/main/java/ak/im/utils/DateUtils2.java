package ak.im.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and the "right" time: the device clock corrected by the offset to the server's clock.
 */
public final class DateUtils2 {
    private static volatile long serverOffset = 0;

    private DateUtils2() {
    }

    /** Keeps the difference between the server's time and this device's clock. */
    public static void setServerTime(long serverTime) {
        serverOffset = serverTime - System.currentTimeMillis();
    }

    public static long getRightTime() {
        return System.currentTimeMillis() + serverOffset;
    }

    public static String getCurDateStr() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(getRightTime()));
    }
}
