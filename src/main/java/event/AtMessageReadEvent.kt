package event

/**
 * The message seqNo that mentions this user was read in session sessionId.
 */
class AtMessageReadEvent(@JvmField val sessionId: String, @JvmField val seqNo: Long)
