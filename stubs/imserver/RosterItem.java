// Stand-in for the app's IM server: one contact in an account's roster (RFC 6121).
package imserver;

import java.util.ArrayList;
import java.util.List;

public final class RosterItem {
    public final String jid; // bare
    public String name;
    public String subscription = "none"; // none, to, from or both
    public boolean ask; // our subscription request is pending
    public final List<String> groups = new ArrayList<>();

    RosterItem(String jid) {
        this.jid = jid;
    }

    /** The contact gets our presence. */
    public boolean from() {
        return subscription.equals("from") || subscription.equals("both");
    }

    /** We get the contact's presence. */
    public boolean to() {
        return subscription.equals("to") || subscription.equals("both");
    }

    void set(boolean to, boolean from) {
        subscription = to && from ? "both" : to ? "to" : from ? "from" : "none";
    }

    RosterItem copy() {
        RosterItem c = new RosterItem(jid);
        c.name = name;
        c.subscription = subscription;
        c.ask = ask;
        c.groups.addAll(groups);
        return c;
    }

    Element toElement() {
        Element e = new Element("item").attr("jid", jid).attr("name", name)
                .attr("subscription", subscription).attr("ask", ask ? "subscribe" : null);
        for (String g : groups) {
            e.add(new Element("group").text(g));
        }
        return e;
    }

    @Override
    public String toString() {
        return jid + " " + subscription + (ask ? " ask" : "") + (name != null ? " '" + name + "'" : "");
    }
}
