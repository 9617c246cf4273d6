package app.event

/**
 * The work behind a progress dialog ended.
 */
class ProgressDoneEvent
