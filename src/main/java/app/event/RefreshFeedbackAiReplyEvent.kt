package app.event

/**
 * The AI auto-reply setting of feedback session id, or of "all", changed.
 */
class RefreshFeedbackAiReplyEvent(val id: String = "all")
