package app.event

/**
 * The burn timestamp for messages with with changed.
 */
class UserTimestampEvent(@JvmField val with: String, val timestamp: Long)
