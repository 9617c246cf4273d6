package app.event

/**
 * Download progress for uniId; what is the handler message code.
 */
class DownloadEvent(val what: Int, val current: Long, val total: Long, val uniId: String)
