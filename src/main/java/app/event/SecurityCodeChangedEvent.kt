package app.event

/**
 * The security code setting changed.
 */
class SecurityCodeChangedEvent
