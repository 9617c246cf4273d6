package event

/**
 * The login status changed after connecting.
 */
class LoginStatusEvent
