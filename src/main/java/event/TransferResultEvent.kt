package event

/**
 * The server result of making name the group owner.
 */
class TransferResultEvent(@JvmField val name: String, @JvmField val result: String?)
