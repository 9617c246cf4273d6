package event

/**
 * The server result of the join request made at requestTime.
 */
class JoinGroupResultEvent(@JvmField val requestTime: Long, @JvmField val result: String?, @JvmField val simpleName: String?)
