package events

/**
 * A push token is needed; isFirst is true for the first request.
 */
class FcmTokenEvent(val isFirst: Boolean)
