package app.im;

import static org.junit.Assert.assertTrue;

import ak.application.AKApplication;
import ak.db.DataBaseHelper;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;

import android.os.Looper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Shadows;

import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import imserver.RosterItem;

/**
 * Alice logged in through the app's SDK with her database open, and bob on a plain XMPP
 * connection of his own that keeps the messages he gets.
 */
public class AliceAndBob {
    public final XMPPTCPConnection bob;
    public final BlockingQueue<Message> toBob = new ArrayBlockingQueue<>(16);
    private final ServerRule server;

    public AliceAndBob(ServerRule server) throws Exception {
        this.server = server;
        SignedIn.as("alice");
        bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server.server.getDomain()).setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(server.server.getPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword("bob", ServerRule.PASSWORD).setResource("phone").build());
        bob.connect();
        bob.login();
        bob.addAsyncStanzaListener(s -> toBob.offer((Message) s), StanzaTypeFilter.MESSAGE);
    }

    /**
     * Alice and bob ask for and grant each other's presence (a grant with nothing pending is
     * ignored), and alice's contacts are synced.
     */
    public void befriend() throws Exception {
        XMPPConnection alice = XMPPConnectionManager.getInstance().getConnection();
        UserManager.getInstance().addPresenceListener();
        Roster.getInstanceFor(bob).setSubscriptionMode(Roster.SubscriptionMode.manual);
        presence(alice, Presence.Type.subscribe, "bob");
        assertTrue(waitFor(() -> item("alice", "bob") != null && (item("alice", "bob").ask || item("alice", "bob").to())));
        presence(bob, Presence.Type.subscribed, "alice");
        presence(bob, Presence.Type.subscribe, "alice");
        assertTrue(waitFor(() -> item("bob", "alice") != null && (item("bob", "alice").ask || item("bob", "alice").to())));
        presence(alice, Presence.Type.subscribed, "bob");
        assertTrue(waitFor(() -> "both".equals(item("alice", "bob").subscription)));
        BareJid bobJid = JidCreate.bareFrom("bob@im.local");
        assertTrue(waitFor(() -> { // alice's own roster has the server's last push, so no later one takes bob away
            RosterEntry entry = Roster.getInstanceFor(alice).getEntry(bobJid);
            return entry != null && entry.getType() == RosterPacket.ItemType.both;
        }));
        assertTrue(UserManager.getInstance().syncContactsFromRoster() == 0);
    }

    /** The next message bob gets, running the main looper while waiting; null after ten seconds. */
    public Message nextToBob() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Message m = toBob.poll(50, TimeUnit.MILLISECONDS);
            if (m != null) return m;
        }
        return null;
    }

    public void logOut() {
        XMPPConnectionManager.getInstance().resetConnection();
        bob.disconnect();
        DataBaseHelper.destroy();
        AKApplication.setAppHadLogin(false);
    }

    /** Runs the main looper until the condition holds; false after ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    private RosterItem item(String user, String contact) {
        for (RosterItem item : server.server.getRoster(user)) {
            if (item.jid.startsWith(contact + "@")) return item;
        }
        return null;
    }

    private static void presence(XMPPConnection from, Presence.Type type, String to) throws Exception {
        Presence p = new Presence(type);
        p.setTo(JidCreate.bareFrom(to + "@im.local"));
        from.sendStanza(p);
    }
}
