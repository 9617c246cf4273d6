package ak.smack;

import org.jxmpp.jid.Jid;

/**
 * The addresses of an IQ from this user to the server.
 */
public class UserIqFromTo {
    public final Jid from;
    public final Jid to;

    public UserIqFromTo(Jid from, Jid to) {
        this.from = from;
        this.to = to;
    }

    /** Addresses the IQ. */
    public void apply(org.jivesoftware.smack.packet.IQ iq) {
        iq.setFrom(from);
        iq.setTo(to);
    }
}
