package app.event

/**
 * The id of the server the user typed.
 */
class ServerIdEvent(val id: String)
