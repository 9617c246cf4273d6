package event

/**
 * The result of a group header change, with a hint for the screen named by comes.
 */
class HeaderRefreshEvent(@JvmField val result: String?, @JvmField val hint: String?, val comes: String?)
