package event

/**
 * The right to handle feedback changed.
 */
class FeedbackMasterEvent
