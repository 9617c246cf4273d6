package event

/**
 * The friends list was synced.
 */
class FriendSyncFinishEvent
