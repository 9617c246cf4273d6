package event

/**
 * The status of the user name changed.
 */
class UserStatusChangedEvent(val name: String)
