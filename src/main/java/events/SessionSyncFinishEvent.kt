package events

/**
 * The sessions were synced.
 */
class SessionSyncFinishEvent
