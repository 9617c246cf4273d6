package app.event

/**
 * Asks to set this user's alias in a group; groupSimpleName repeats simpleName.
 */
class GroupAliasEvent(@JvmField val simpleName: String, @JvmField val alias: String?) {
    @JvmField val groupSimpleName: String = simpleName
}
