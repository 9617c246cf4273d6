package event

/**
 * A notice of new feedback messages was shown.
 */
class FeedbackNotifiedEvent
