package app.event

/**
 * The group member memberName changed.
 */
class MemberChangeEvent(@JvmField val memberName: String?)
