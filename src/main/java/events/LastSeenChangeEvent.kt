package events

/**
 * The last seen times of users changed.
 */
class LastSeenChangeEvent
