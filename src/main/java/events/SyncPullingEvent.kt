package events

/**
 * Syncing is pulling data.
 */
class SyncPullingEvent
