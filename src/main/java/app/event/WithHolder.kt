package app.event

/**
 * Same shape as UnreadCountChangedEvent but a separate type, never equal to it.
 */
class WithHolder(val with: String)
