package event

/**
 * Whether voice calls are supported changed.
 */
class VoipSupportChangedEvent
