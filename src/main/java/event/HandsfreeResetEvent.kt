package event

/**
 * The hands-free button goes back to off.
 */
class HandsfreeResetEvent
