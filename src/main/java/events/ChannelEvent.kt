package events

/**
 * The channels changed.
 */
class ChannelEvent
