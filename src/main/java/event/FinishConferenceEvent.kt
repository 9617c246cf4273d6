package event

/**
 * Ends a conference call nobody joined.
 */
class FinishConferenceEvent
