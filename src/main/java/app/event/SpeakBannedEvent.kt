package app.event

/**
 * This user may not speak in a group now.
 */
class SpeakBannedEvent
