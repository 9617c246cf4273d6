package app.event

/**
 * The review reviewID was deleted.
 */
class ReviewDeleteEvent(val reviewID: Long)
