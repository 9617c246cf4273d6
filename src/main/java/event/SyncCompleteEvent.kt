package event

/**
 * Syncing after login finished.
 */
class SyncCompleteEvent
