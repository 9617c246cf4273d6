package app.event

/**
 * id defaults to "all" when constructed without an argument.
 */
class TargetId(val id: String = "all")
