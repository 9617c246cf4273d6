package events

/**
 * The friends list was synced.
 */
class FriendSyncFinishEvent
