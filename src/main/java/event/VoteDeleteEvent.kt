package event

/**
 * The vote voteID was deleted.
 */
class VoteDeleteEvent(val voteID: Long)
