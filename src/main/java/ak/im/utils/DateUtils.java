package ak.im.utils;

import app.im.R;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.text.DateFormatSymbols;

/**
 * Dates and the "right" time: the device clock corrected by the offset to the server's clock;
 * days, hours, month names, spans of time, and file sizes for screens.
 */
public final class DateUtils {
    private static volatile long serverOffset = 0;
    /** Formatters by pattern, made for the current locale; dropped when the language changes. */
    private static final Map<String, ThreadLocal<SimpleDateFormat>> FORMATS = new ConcurrentHashMap<>();

    private DateUtils() {
    }

    /** Keeps the difference between the server's time and this device's clock. */
    public static void setServerTime(long serverTime) {
        serverOffset = serverTime - System.currentTimeMillis();
    }

    public static long getRightTime() {
        return System.currentTimeMillis() + serverOffset;
    }

    public static long getCurDateLong() {
        return getRightTime();
    }

    public static String getCurDateStr() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(getRightTime()));
    }

    public static String getCurDateStr(String pattern) {
        return format(pattern).format(new Date(getRightTime()));
    }

    /** Forgets the formatters, so that later ones follow the new language. */
    public static void clearLocal() {
        FORMATS.clear();
    }

    private static SimpleDateFormat format(String pattern) {
        ThreadLocal<SimpleDateFormat> tl = FORMATS.get(pattern);
        if (tl == null) {
            final Locale locale = Locale.getDefault();
            tl = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern, locale));
            FORMATS.put(pattern, tl);
        }
        return tl.get();
    }

    /** The time as "yyyy-MM-dd HH:mm:ss", the form messages carry. */
    public static String getDate(long time) {
        return getDate(time, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getDate(long time, String pattern) {
        return format(pattern).format(new Date(time));
    }

    public static String getFormatedTime(long time, String pattern) {
        return getDate(time, pattern);
    }

    public static String date2Str(Date date, String pattern) {
        return date == null ? "" : format(pattern).format(date);
    }

    /** The time with milliseconds, for logs. */
    public static String getFullDate(long time) {
        return getDate(time, "yyyy-MM-dd HH:mm:ss.SSS");
    }

    /** Month, day, hour and minute: "MM-dd HH:mm". */
    public static String getMDHM(long time) {
        return getDate(time, "MM-dd HH:mm");
    }

    /** The time text parsed with the pattern; 0 when it does not match. */
    public static long str2Long(String text, String pattern) {
        if (text == null || text.isEmpty()) return 0;
        try {
            return format(pattern).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** A "yyyy-MM-dd HH:mm:ss" time cut to its minute, "yyyy-MM-dd HH:mm"; other text as it is. */
    public static String format2ymFormat(String time) {
        long t = str2Long(time, "yyyy-MM-dd HH:mm:ss");
        return t == 0 ? time : getDate(t, "yyyy-MM-dd HH:mm");
    }

    public static int getYear(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.YEAR);
    }

    public static boolean isTheSameDay(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * A time in milliseconds (as text) for a list: the hour today, "yesterday" and the hour, the
     * month and day this year, else the full date. Text that is no number is returned as it is.
     */
    public static String getDisplayTime(Context context, String millis) {
        if (millis == null || millis.isEmpty()) return "";
        long time;
        try {
            time = Long.parseLong(millis.trim());
        } catch (NumberFormatException e) {
            return millis;
        }
        long now = getRightTime();
        if (isTheSameDay(time, now)) {
            return getDate(time, "HH:mm");
        }
        if (isTheSameDay(time, now - 24L * 3600 * 1000)) {
            return ResourceUtils.getString(context, R.string.utils_yesterday) + " " + getDate(time, "HH:mm");
        }
        if (getYear(time) == getYear(now)) {
            return getDate(time, "MM-dd HH:mm");
        }
        return getDate(time, "yyyy-MM-dd");
    }

    /** The day of the time: "yyyy-MM-dd". */
    public static String formatDate(long time) {
        return getDate(time, "yyyy-MM-dd");
    }

    /** Hour and minute: "HH:mm". */
    public static String getHM(long time) {
        return getDate(time, "HH:mm");
    }

    /** The text as a date, or null when it does not match the pattern. */
    public static Date str2Date(String text, String pattern) {
        if (text == null) return null;
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The short English name of a month, 0 being January. */
    public static String getMonthAbbreviation(int month) {
        String[] names = DateFormatSymbols.getInstance(Locale.ENGLISH).getShortMonths();
        return month >= 0 && month < 12 ? names[month] : "";
    }

    /** The time from start to end in days, hours, minutes and seconds, such as "1h 5m 3s". */
    public static String getTimeDifference(Date start, Date end) {
        if (start == null || end == null) return "";
        long seconds = Math.max(0, (end.getTime() - start.getTime()) / 1000);
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        if (secs > 0 || sb.length() == 0) sb.append(secs).append("s");
        return sb.toString().trim();
    }

    /** A size for people: bytes, KB, MB or GB. */
    public static String generateFileSize(long size) {
        return FileUtil.longSizeToStr(size);
    }
}
