package event

/**
 * The server result of changing a group mode.
 */
class ModeResultEvent(@JvmField val result: String?)
