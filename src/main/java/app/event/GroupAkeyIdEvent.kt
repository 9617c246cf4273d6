package app.event

/**
 * The server result of setting a group ID; groupSimpleName and simpleName both name the group.
 */
class GroupAkeyIdEvent(@JvmField val result: String?, @JvmField val akeyId: String?, groupName: String) {
    @JvmField val groupSimpleName: String = groupName
    @JvmField val simpleName: String = groupName
}
