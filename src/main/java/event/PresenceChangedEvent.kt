package event

/**
 * The presence of the user name changed.
 */
class PresenceChangedEvent(val name: String)
