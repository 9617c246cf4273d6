package event

/**
 * Asks the call screen to mute this side.
 */
class MuteLocalEvent
