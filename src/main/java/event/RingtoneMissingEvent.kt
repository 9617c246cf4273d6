package event

/**
 * The chosen ringtone file is missing.
 */
class RingtoneMissingEvent
