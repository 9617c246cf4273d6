package events

/**
 * Syncing is connecting.
 */
class SyncConnectingEvent
