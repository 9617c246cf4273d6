package ak.event

/**
 * An error the server defined for a request; des is its text for the user.
 */
class DefineXmppErrorException(val des: String) : Exception(des)
