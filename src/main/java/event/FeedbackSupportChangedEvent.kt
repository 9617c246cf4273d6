package event

/**
 * Whether the server supports feedback changed.
 */
class FeedbackSupportChangedEvent
