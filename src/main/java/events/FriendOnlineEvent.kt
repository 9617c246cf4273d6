package events

/**
 * The friend name went online or offline.
 */
class FriendOnlineEvent(val name: String)
