package app.event

/**
 * A named step of sign-up, such as logging in right after it.
 */
class EventMessage(val message: String)
