package app.event

/**
 * The server name as the user typed it.
 */
class UserInputEvent(val input: String?)
