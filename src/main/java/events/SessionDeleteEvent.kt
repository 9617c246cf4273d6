package events

/**
 * A session was deleted.
 */
class SessionDeleteEvent
