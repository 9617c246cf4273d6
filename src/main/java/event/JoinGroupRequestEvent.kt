package event

/**
 * Asks to join group simpleName with tips; requestTime matches the answer.
 */
class JoinGroupRequestEvent(@JvmField val requestTime: Long, @JvmField val simpleName: String?, @JvmField val tips: String?)
