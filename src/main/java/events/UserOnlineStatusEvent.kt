package events

/**
 * The online state of the user name changed.
 */
class UserOnlineStatusEvent(val name: String)
