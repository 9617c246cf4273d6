package app.event

/**
 * Asks the folder preview screens to close.
 */
class FileCloseEvent
