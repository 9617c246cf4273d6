package event

/**
 * The online state of users changed.
 */
class OnlineStateChangedEvent
