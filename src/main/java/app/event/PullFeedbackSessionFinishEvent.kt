package app.event

/**
 * The feedback sessions were pulled from the server; come says where the pull came from.
 */
class PullFeedbackSessionFinishEvent(val come: String)
