package event

/**
 * Whether the server supports data loss prevention.
 */
class DlpSupportEvent(val support: Boolean)
