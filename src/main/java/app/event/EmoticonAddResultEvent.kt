package app.event

/**
 * Whether adding an emoticon succeeded.
 */
class EmoticonAddResultEvent(val success: Boolean)
