package event

/**
 * The message seqNo with with was marked for attention or not.
 */
class AttentionModifyEvent(@JvmField val with: String, @JvmField val seqNo: Long, @JvmField val attention: Boolean)
