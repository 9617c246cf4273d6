package app.event

/**
 * Whether others may find this user by phone changed.
 */
class SearchPhoneChangedEvent
