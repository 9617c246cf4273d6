package event

/**
 * The message shown for group sign-in.
 */
class SignInMessageEvent(val message: String)
