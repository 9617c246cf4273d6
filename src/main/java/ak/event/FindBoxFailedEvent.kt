package ak.event

/**
 * Finding the box for an account failed; error is the text to show.
 */
class FindBoxFailedEvent(val error: String) : Exception(error)
