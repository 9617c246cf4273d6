package ak.event

/**
 * An error the server defined for a request; des is its text for the user.
 */
class DefineXmppErrorEvent(val des: String) : Exception(des)
