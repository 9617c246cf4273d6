package app.event

/**
 * Groups changed; simpleName is the group, or null for the whole list.
 */
class GroupRefreshEvent(@JvmField val simpleName: String? = null)
