package ak.event

/**
 * The group limits how often members speak; time is the wait the server gave.
 */
class SpeakException(val time: Int) : Exception()
