package app.util

/**
 * A named step of a measured action: its start and end times (uptime millis), in pairs.
 */
class CheckPoint(val name: String) {
    val times: MutableList<Long> = mutableListOf(android.os.SystemClock.uptimeMillis())

    /** The time of the closed start/end pairs. */
    fun total(): Long = times.chunked(2).filter { it.size == 2 }.sumOf { it[1] - it[0] }
}
