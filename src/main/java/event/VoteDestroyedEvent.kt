package event

/**
 * The vote voteID was destroyed.
 */
class VoteDestroyedEvent(val voteID: Long)
