package app.event

/**
 * The unread count of the chat with `with` changed.
 */
class UnreadCountChangedEvent(val with: String)
