package events

/**
 * Sessions should reload; with and type say which.
 */
class GlobalRefreshEvent(@JvmField val with: String?, @JvmField val type: String?)
