package event

/**
 * operator changed the member target of group groupSimpleName.
 */
class GroupMemberChangeEvent(@JvmField val groupSimpleName: String, @JvmField val operator: String, @JvmField val target: String)
