package app.event

/**
 * Shows str in an alert on the chat screen.
 */
class AlertTextEvent(val str: String = "")
