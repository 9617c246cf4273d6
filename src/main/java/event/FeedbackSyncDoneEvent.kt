package event

/**
 * The feedback sessions were synced.
 */
class FeedbackSyncDoneEvent
