package event

/**
 * The automatic reply setting changed.
 */
class AiAutoReplyChangedEvent
