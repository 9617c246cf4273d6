package event

/**
 * Ends the call of the group whose name starts with groupSimpleName.
 */
class FinishCallByTipsEvent(val groupSimpleName: String)
