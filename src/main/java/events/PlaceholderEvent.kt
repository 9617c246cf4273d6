package events

/**
 * An event with no effect.
 */
class PlaceholderEvent
