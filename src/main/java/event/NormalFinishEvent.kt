package event

/**
 * The next close of the call screen is a normal one.
 */
class NormalFinishEvent
