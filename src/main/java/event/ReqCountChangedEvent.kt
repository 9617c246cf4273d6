package event

/**
 * The number of requests from other boxes is now count.
 */
class ReqCountChangedEvent(val count: Int)
