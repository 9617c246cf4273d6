package events

/**
 * The security state changed.
 */
class SecurityChangedEvent
