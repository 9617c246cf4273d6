package app.event

/**
 * The password typed for an archive.
 */
class ZipPasswordEnteredEvent(val pwd: String)
