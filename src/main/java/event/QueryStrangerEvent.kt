package event

/**
 * Asks to look up the user jid who is not a contact.
 */
class QueryStrangerEvent(@JvmField val jid: String?)
