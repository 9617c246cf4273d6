package app.event

/**
 * Whether members are forbidden to change the group info.
 */
class ProhibitInfoEvent(val prohibit: Boolean)
