package app.event

/**
 * Typing a file password was cancelled.
 */
class FilePasswordCancelEvent
