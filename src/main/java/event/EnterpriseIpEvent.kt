package event

/**
 * The enterprise address ip the user typed.
 */
class EnterpriseIpEvent(val ip: String)
