package events

/**
 * Refreshing the main screen failed.
 */
class RefreshFailedEvent
