/*
 * Data class holding one BareJid, compared through that JID's own equality.
 */
package app.event

import org.jxmpp.jid.BareJid

data class PresenceChanged(val bareJid: BareJid)
