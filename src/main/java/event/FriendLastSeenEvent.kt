package event

/**
 * The last seen time of the friend username changed.
 */
class FriendLastSeenEvent(val username: String)
