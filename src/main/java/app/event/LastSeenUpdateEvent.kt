package app.event

/**
 * The last seen option was updated.
 */
class LastSeenUpdateEvent
