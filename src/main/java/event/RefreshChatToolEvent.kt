package event

/**
 * The chat tools should be redrawn.
 */
class RefreshChatToolEvent
