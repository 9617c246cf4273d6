package events

/**
 * Whether the server supports data loss prevention.
 */
class DlpSupportChangedEvent(val support: Boolean)
