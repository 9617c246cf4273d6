package app.event

/**
 * This user's role changed what may be copied or sent.
 */
class CopyVisibilityEvent
