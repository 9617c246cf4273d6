package app.event

/**
 * Asks the phone change screens to close.
 */
class CloseEvent
