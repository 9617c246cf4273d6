package event

/**
 * The messages with with were sorted.
 */
class MessageSortedEvent(val with: String)
