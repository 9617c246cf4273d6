package event

/**
 * Asks the user list to close with a result.
 */
class FinishEvent
