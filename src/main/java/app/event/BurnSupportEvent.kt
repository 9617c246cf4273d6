package app.event

/**
 * Whether the server supports burn after reading.
 */
class BurnSupportEvent(val support: Boolean)
