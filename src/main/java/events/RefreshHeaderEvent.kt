package events

/**
 * The title bar should be redrawn.
 */
class RefreshHeaderEvent
