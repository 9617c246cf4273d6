package app.event

/**
 * Whether sending files is allowed in the chat now.
 */
class AllowChangedEvent(val allow: Boolean)
