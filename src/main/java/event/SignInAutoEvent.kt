package event

/**
 * Whether group sign-in happens by itself.
 */
class SignInAutoEvent(val auto: Boolean)
