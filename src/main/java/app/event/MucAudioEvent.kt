package app.event

/**
 * The right to voice calls in groups changed.
 */
class MucAudioEvent
