package event

/**
 * The session with with was removed; refresh keeps the chat open and reloads it.
 */
class SessionRemoveEvent(@JvmField val with: String, @JvmField val refresh: Boolean)
