package event

/**
 * The security state changed.
 */
class SecurityChangedEvent
