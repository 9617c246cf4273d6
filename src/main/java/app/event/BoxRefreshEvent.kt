package app.event

/**
 * The box changed, so its screens reload or close.
 */
class BoxRefreshEvent
