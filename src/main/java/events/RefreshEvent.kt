package events

/**
 * A setting changed, so the screen reloads it.
 */
class RefreshEvent
