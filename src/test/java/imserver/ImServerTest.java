// Tests of the stand-in for the app's IM server, with real Smack clients over loopback sockets.
package imserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;

public class ImServerTest {
    private ImServer server;
    private final List<XMPPTCPConnection> connections = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new ImServer("im.local");
        server.addAccount("alice", "secret-a");
        server.addAccount("bob", "secret-b");
        server.start(0);
    }

    @After
    public void tearDown() {
        for (XMPPTCPConnection c : connections) {
            c.disconnect();
        }
        server.stop();
    }

    @Test
    public void logsIn() throws Exception {
        XMPPTCPConnection alice = login("alice", "secret-a");

        assertEquals("alice@im.local", alice.getUser().asBareJid().toString());
        waitFor(() -> server.getSessions().contains(alice.getUser() + " available"));
    }

    @Test
    public void refusesWrongPassword() throws Exception {
        XMPPTCPConnection c = connection("alice", "wrong");
        c.connect();
        try {
            c.login();
            fail("logged in with a wrong password");
        } catch (SASLErrorException e) {
            assertEquals("not-authorized", e.getSASLFailure().getSASLErrorString());
            assertEquals("Wrong account or password", e.getSASLFailure().getDescriptiveText("en"));
        }
    }

    @Test
    public void routesMessageToOnlineAccount() throws Exception {
        XMPPTCPConnection alice = login("alice", "secret-a");
        XMPPTCPConnection bob = login("bob", "secret-b");
        StanzaCollector inbox = bob.createStanzaCollector(StanzaTypeFilter.MESSAGE);

        Message m = new Message(jid("bob"), "hello");
        m.addExtension(StandardExtensionElement.builder("tag", "urn:test").addAttribute("n", "1 < 2").build());
        alice.sendStanza(m);

        Message got = inbox.nextResult(5000);
        assertNotNull(got);
        assertEquals("hello", got.getBody());
        assertEquals(alice.getUser(), got.getFrom());
        StandardExtensionElement tag = got.getExtension("tag", "urn:test");
        assertEquals("1 < 2", tag.getAttributeValue("n"));
    }

    @Test
    public void storesMessageForOfflineAccount() throws Exception {
        XMPPTCPConnection alice = login("alice", "secret-a");
        alice.sendStanza(new Message(jid("bob"), "while you were away"));
        waitFor(() -> server.getOfflineStanzas("bob").size() == 1);
        assertTrue(server.getOfflineStanzas("bob").get(0).contains("while you were away"));

        XMPPTCPConnection bob = connection("bob", "secret-b");
        StanzaCollector inbox = bob.createStanzaCollector(StanzaTypeFilter.MESSAGE);
        bob.connect().login();

        Message got = inbox.nextResult(5000);
        assertNotNull(got);
        assertEquals("while you were away", got.getBody());
        assertTrue(server.getOfflineStanzas("bob").isEmpty());
    }

    @Test
    public void subscriptionMakesMutualContacts() throws Exception {
        XMPPTCPConnection alice = login("alice", "secret-a");
        XMPPTCPConnection bob = login("bob", "secret-b");
        Roster aliceRoster = Roster.getInstanceFor(alice);
        Roster bobRoster = Roster.getInstanceFor(bob);

        aliceRoster.createEntry(jid("bob"), "Bob", new String[] {"Friends"});
        waitFor(() -> isType(aliceRoster, jid("bob"), RosterPacket.ItemType.to));
        bobRoster.createEntry(jid("alice"), "Alice", null);

        waitFor(() -> isType(aliceRoster, jid("bob"), RosterPacket.ItemType.both)
                && isType(bobRoster, jid("alice"), RosterPacket.ItemType.both));
        waitFor(() -> aliceRoster.getPresence(jid("bob")).isAvailable()
                && bobRoster.getPresence(jid("alice")).isAvailable());
        assertEquals("bob@im.local both 'Bob'", server.getRoster("alice").get(0).toString());
    }

    @Test
    public void registeredIqHandlerAnswers() throws Exception {
        server.registerIqHandler("urn:xmpp:garderex:echo", r -> base64(r.fromBare + ":" + unbase64(r.text)));
        XMPPTCPConnection alice = login("alice", "secret-a");

        IQ request = new TextIq("echo", "urn:xmpp:garderex:echo", base64("ping"));
        request.setTo(JidCreate.domainBareFrom("im.local"));
        UnparsedIQ answer = alice.createStanzaCollectorAndSend(request).nextResultOrThrow();

        assertEquals("<echo xmlns='urn:xmpp:garderex:echo'>" + base64("alice@im.local:ping") + "</echo>",
                answer.getContent().toString());
    }

    /** A get IQ whose child element holds only text, as the app's protocol sends. */
    private static final class TextIq extends IQ {
        private final String text;

        TextIq(String name, String namespace, String text) {
            super(name, namespace);
            this.text = text;
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            xml.rightAngleBracket();
            xml.escape(text);
            return xml;
        }
    }

    private XMPPTCPConnection connection(String user, String password) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server.getDomain())
                .setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(server.getPort())
                .setSecurityMode(SecurityMode.disabled)
                .setUsernameAndPassword(user, password)
                .setResource("test")
                .build());
        Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        connections.add(c);
        return c;
    }

    private XMPPTCPConnection login(String user, String password) throws Exception {
        XMPPTCPConnection c = connection(user, password);
        c.connect().login();
        return c;
    }

    private static BareJid jid(String user) {
        return JidCreate.bareFromOrThrowUnchecked(user + "@im.local");
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String unbase64(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private static boolean isType(Roster roster, BareJid jid, RosterPacket.ItemType type) {
        return roster.getEntry(jid) != null && roster.getEntry(jid).getType() == type;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 5 s");
            }
            Thread.sleep(20);
        }
    }
}
