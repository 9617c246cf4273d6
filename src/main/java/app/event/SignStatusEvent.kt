package app.event

/**
 * Whether group sign-in is on.
 */
class SignStatusEvent(val open: Boolean)
