package events

/**
 * Whether the server supports news changed.
 */
class NewsSupportChangedEvent
