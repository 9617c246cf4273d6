package event

/**
 * The called user was not found.
 */
class CallNotFoundEvent
