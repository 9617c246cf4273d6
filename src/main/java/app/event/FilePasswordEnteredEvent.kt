package app.event

/**
 * The password typed for a protected file that is not an archive.
 */
class FilePasswordEnteredEvent(val pwd: String)
