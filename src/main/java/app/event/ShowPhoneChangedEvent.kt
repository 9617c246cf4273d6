package app.event

/**
 * Whether this user's phone is shown changed.
 */
class ShowPhoneChangedEvent
