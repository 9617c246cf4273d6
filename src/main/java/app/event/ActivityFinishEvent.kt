package app.event

/**
 * Asks the complaint screens to close.
 */
class ActivityFinishEvent
