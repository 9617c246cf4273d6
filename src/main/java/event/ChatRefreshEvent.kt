package event

/**
 * The open chat should be redrawn.
 */
class ChatRefreshEvent
