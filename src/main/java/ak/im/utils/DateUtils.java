package ak.im.utils;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates for screens: days, hours, month names, spans of time, and file sizes.
 */
public final class DateUtils {
    private DateUtils() {
    }

    /** The day of the time: "yyyy-MM-dd". */
    public static String formatDate(long time) {
        return DateUtils2.getDate(time, "yyyy-MM-dd");
    }

    /** Hour and minute: "HH:mm". */
    public static String getHM(long time) {
        return DateUtils2.getDate(time, "HH:mm");
    }

    public static String getDate(long time, String pattern) {
        return DateUtils2.getDate(time, pattern);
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
