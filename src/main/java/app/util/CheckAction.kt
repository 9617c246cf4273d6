package app.util

import java.util.UUID

/**
 * A measured action: its points, and how long they took.
 */
class CheckAction(val name: String) {
    val id: String = UUID.randomUUID().toString()
    val points: MutableList<CheckPoint> = mutableListOf()

    /** Valid when every point has been closed. */
    fun isValid(): Boolean = points.isNotEmpty() && points.all { it.times.size % 2 == 0 }

    /** The time of all points, in millis. */
    fun pointsTime(): Long = points.sumOf { it.total() }

    /** The time from the first start to the last end, in millis. */
    fun elapsedTime(): Long {
        val all = points.flatMap { it.times }
        return if (all.isEmpty()) 0 else all.max() - all.min()
    }

    /** The given log fields with this action's name, total time and the time of each point added. */
    fun info(extra: Map<String, String>): Map<String, String> {
        val m = LinkedHashMap(extra)
        m["an"] = name
        m["tt"] = elapsedTime().toString()
        points.forEach { m["p_${it.name}"] = it.total().toString() }
        return m
    }

    override fun toString(): String = "CheckAction($name, ${points.map { it.name }})"
}
