package events

/**
 * Asks to check the login again, for reason.
 */
class RestartCheckLoginEvent(val reason: String)
