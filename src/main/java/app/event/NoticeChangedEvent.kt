package app.event

/**
 * The notices changed.
 */
class NoticeChangedEvent
