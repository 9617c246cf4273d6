package event

/**
 * A message des to show in an alert.
 */
class AlertEvent(val des: String)
