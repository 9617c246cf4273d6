package app.event

/**
 * A group was copied into a new chat with of the given chat type.
 */
class CopyGroupEvent(val with: String?, val type: String)
