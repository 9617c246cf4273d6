package app.event

/**
 * Asks the search result screens to close.
 */
class FinishActivityEvent
