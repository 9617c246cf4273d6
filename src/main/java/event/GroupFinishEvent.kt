package event

/**
 * Ends the three-way call of the group whose name starts with groupSimpleName.
 */
class GroupFinishEvent(val groupSimpleName: String)
