package events

/**
 * Asks to look up the user jid who is not a contact.
 */
class StrangerQueryEvent(val jid: String)
