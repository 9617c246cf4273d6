package event

/**
 * Syncing started; firstSync is true on the first login.
 */
class SyncStateEvent(val firstSync: Boolean)
