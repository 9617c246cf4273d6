package event

/**
 * The session with with was removed.
 */
class SessionRemovedEvent(@JvmField val with: String)
