package event

/**
 * A push notification arrived; action names the step.
 */
class NotifyEvent(val action: String)
