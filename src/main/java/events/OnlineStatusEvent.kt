package events

/**
 * The online state of users changed.
 */
class OnlineStatusEvent
