package event

/**
 * Asks to open a read-only session with name.
 */
class ReadOnlySessionEvent(val name: String)
