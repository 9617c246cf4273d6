package app.event

import org.jxmpp.jid.BareJid

/**
 * The presence of bareJid changed.
 */
class PresenceChangedEvent(val bareJid: BareJid)
