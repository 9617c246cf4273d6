package events

/**
 * The server changed.
 */
class ServerChangedEvent
