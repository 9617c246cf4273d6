package event

/**
 * A menu action of type set value to result.
 */
class RefreshActionEvent(val type: String, val value: String, val result: String)
