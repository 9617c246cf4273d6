package events

/**
 * Whether the server supports feedback changed.
 */
class ChangeSupportFeedbackEvent
