package event

/**
 * The automatic reply switch changed.
 */
class AiReplySwitchEvent
