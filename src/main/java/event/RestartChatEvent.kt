package event

/**
 * Asks the open chat to start again.
 */
class RestartChatEvent
