/*
 * Converts a daily "HH:mm-HH:mm" window given at a fixed millisecond UTC offset into the device's
 * default time zone. Both ends are placed on today's UTC date in a zone built from the offset,
 * moved to the default zone, and printed as "HH:mm-HH:mm". Any parse failure yields an empty
 * string.
 */
package app.util

import ak.im.utils.Log

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

import kotlin.math.abs

object TimeRangeFormatter {

    private fun toZone(calendar: Calendar, zone: TimeZone): Calendar {
        return Calendar.getInstance(zone).apply {
            timeInMillis = calendar.timeInMillis
        }
    }

    /**
     * Turns milliseconds into a "GMT±h:mm" id: 19800000 gives 330 minutes and "GMT+5:30",
     * -18000000 gives "GMT-5:00", and 0 has no sign, giving "GMT0:00".
     */
    private fun buildGmtOffsetZone(offset: Int): TimeZone {
        val absOffset = abs(offset)
        val totalMinutes = absOffset / 60000
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        val timeZoneName = buildString {
            append("GMT")
            when {
                offset > 0 -> append("+")
                offset < 0 -> append("-")
            }
            append(String.format("%d:%02d", hours, minutes))
        }
        return SimpleTimeZone(offset, timeZoneName).apply {
            id = timeZoneName
        }
    }

    private fun formatRange(calendar: Calendar, calendar2: Calendar): String {
        val formatter = SimpleDateFormat("HH:mm", Locale.US)

        formatter.timeZone = TimeZone.getDefault()
        val time1 = formatter.format(calendar.time)
        // An end earlier than the start, or at hour 0, is moved one day forward so that it falls
        // after the start.
        val c = if (calendar2.before(calendar) ||
            calendar2[Calendar.HOUR_OF_DAY] == 0
        ) {
            Calendar.getInstance(calendar2.timeZone).apply {
                timeInMillis = calendar2.timeInMillis + 24 * 60 * 60 * 1000
            }
        } else {
            calendar2
        }
        val time2 = formatter.format(c.time)
        return "$time1-$time2"
    }

    private fun parseTimeOfDay(calendar: Calendar, t: String, zone: TimeZone): Calendar {
        // Expects "H:mm"-style parts; non-numbers throw NumberFormatException and a missing minute
        // throws an index error, both caught by convertTimeRange.
        val timeParts = t.split(":").map { it.toInt() }
        val hour = timeParts[0]
        val minute = timeParts[1]
        // Hour and minute are set in the source zone on the date that utcDay's instant has there;
        // seconds stay 0 because the offset is whole minutes.
        return Calendar.getInstance(zone).apply {
            timeInMillis = calendar.timeInMillis
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }
    }

    /**
     * baseOffset: 以毫秒表示的时差
     * baseTimeRange: 形如 HH:mm-HH:mm 的时间段
     */
    fun convertTimeRange(baseOffset: String, baseTimeRange: String): String {
        Log.i("convertTimeRange", "baseOffset:$baseOffset,baseTimeRange:$baseTimeRange")
        if (baseOffset.isEmpty() || baseTimeRange.isEmpty())
            return ""
        try {
            val timeRangeParts = baseTimeRange.split("-")
            val t1 = timeRangeParts[0]
            val t2 = timeRangeParts[1]
            val sourceZone = buildGmtOffsetZone(baseOffset.toInt())
            // Today's UTC midnight anchors the date; it matters only through daylight saving in
            // the default zone.
            val utcDay = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val calendar1 = parseTimeOfDay(utcDay, t1, sourceZone)
            val calendar2 = parseTimeOfDay(utcDay, t2, sourceZone)

            // Example: offset "28800000" with "09:00-18:00" on a UTC device: 09:00 at GMT+8:00 is
            // 01:00 UTC and 18:00 is 10:00, giving "01:00-10:00".
            return formatRange(
                toZone(calendar1, TimeZone.getDefault()),
                toZone(calendar2, TimeZone.getDefault())
            )
        } catch (e: Throwable) {
            Log.e("convertTimeRange", "error is ${e.message}")
            return ""
        }
    }

    fun getTimeZoneOffset(): String {
        val localTz = TimeZone.getDefault()
        val offsetMillis = localTz.rawOffset // 不包括夏令时
        // The result is in the millisecond form convertTimeRange accepts as baseOffset, e.g.
        // "28800000" for UTC+8.
        return offsetMillis.toString()
    }
}
