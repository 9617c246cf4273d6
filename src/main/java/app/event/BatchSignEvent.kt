package app.event

/**
 * The batch signing of a broadcast ended; error is the failure, or null.
 */
class BatchSignEvent(val sign: String, val error: Throwable?)
