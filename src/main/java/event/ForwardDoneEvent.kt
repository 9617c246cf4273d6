package event

/**
 * Forwarding messages finished.
 */
class ForwardDoneEvent
