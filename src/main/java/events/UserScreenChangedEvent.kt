package events

/**
 * The screenshot settings for the user name changed.
 */
class UserScreenChangedEvent(val name: String)
