package app.event

/**
 * The result of a group operation, with a hint to show or null.
 */
class GroupOpResultEvent(@JvmField val result: String?, @JvmField val hint: String?)
