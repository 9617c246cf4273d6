package app.event

/**
 * A step of one-tap login; type 1 means the login page was left.
 */
class LoginEvent(val type: Int)
