package events

/**
 * The messages of group groupId were destroyed remotely by destroyId.
 */
class GroupRemoteDestroyEvent(@JvmField val groupId: String, @JvmField val destroyId: String)
