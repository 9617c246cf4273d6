package events

/**
 * Many sessions were destroyed remotely.
 */
class BulkRemoteDestroyEvent
