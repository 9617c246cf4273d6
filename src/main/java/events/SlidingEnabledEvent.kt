package events

/**
 * Whether the side menu is locked.
 */
class SlidingEnabledEvent(@JvmField val locked: Boolean)
