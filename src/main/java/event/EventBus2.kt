package event

/**
 * The notices were all read.
 */
class EventBus2
