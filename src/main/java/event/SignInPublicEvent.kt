package event

/**
 * Whether group sign-ins are public.
 */
class SignInPublicEvent(val isPublic: Boolean)
