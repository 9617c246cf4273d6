package events

/**
 * The badge on the mine tab is now count.
 */
class BadgeCountEvent(val count: Int)
