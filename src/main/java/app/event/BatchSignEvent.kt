package app.event

/**
 * The batch signing of a broadcast ended; e is the failure, or null.
 */
class BatchSignEvent(val sign: String, val e: Throwable?)
