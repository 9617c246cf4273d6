package event

/**
 * Work stopped by a lost connection starts again.
 */
class ReOperationStartEvent
