package app.event

/**
 * The file of the message uniqueId finished downloading.
 */
class DownloadDoneEvent(val uniqueId: String)
