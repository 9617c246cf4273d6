package app.event

/**
 * Sending feedback failed.
 */
class SubmitFailedEvent
