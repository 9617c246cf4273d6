package app.event

/**
 * A setting changed, so the screen reloads it.
 */
class RefreshEvent
