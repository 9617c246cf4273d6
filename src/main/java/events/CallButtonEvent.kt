package events

/**
 * The call button of a profile should be redrawn.
 */
class CallButtonEvent
