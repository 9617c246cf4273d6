package app.event

/**
 * The check that a group message's encrypted text reads back the same failed.
 */
class EncryptCheckFailedEvent(
    val obj: Any,
    val check: Boolean
)
