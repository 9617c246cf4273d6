package app.event

/**
 * obj takes any non-null value, and both fields are read-only once set.
 */
class ObjectCheckHolder(
    val obj: Any,
    val check: Boolean
)
