/*
 * Starts AKCoreService, logs alice in through the connection manager, and has bob send her a chat
 * stanza from a plain Smack client. Unlike the manager tests, nothing asks the server for the
 * message. The test only polls the local store until the running service has saved it, then checks
 * its content, unique id and direction. tearDown resets the connection, disconnects bob and
 * destroys the database.
 */
package ak.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.db.DataBaseHelper;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.ServerRule;

import android.os.Looper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.List;

/** With the core service running, a message another account sends is taken into the store. */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessageTest {
    @Rule
    public ServerRule server = new ServerRule();
    private XMPPTCPConnection bob;

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
        if (bob != null) bob.disconnect();
        DataBaseHelper.destroy();
    }

    @Test
    public void aMessageFromAnotherAccountArrivesAndIsStored() throws Exception {
        // The service must be created before alice logs in, because only the running service
        // stores the incoming message.
        Robolectric.buildService(AKCoreService.class).create();
        assertTrue(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
        // Bob connects directly to the rule's server on the loopback address with TLS disabled, as
        // a second account.
        bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server.server.getDomain()).setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(server.server.getPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword("bob", ServerRule.PASSWORD).setResource("phone").build());
        bob.connect();
        bob.login();

        Message m = new Message(JidCreate.from("alice@im.local"), Message.Type.chat);
        m.setBody("hello alice");
        JivePropertiesManager.addProperty(m, "message.prop.type", "message.prop.type.chat");
        // msgtype "text" and unique id "bob-1" are the properties the stored message is checked
        // against below.
        JivePropertiesManager.addProperty(m, "message.prop.im.msgtype", "text");
        JivePropertiesManager.addProperty(m, "message.prop.id", "bob-1");
        bob.sendStanza(m);

        List<ChatMessage> kept = null;
        // Polls up to 400 rounds of 25 ms, about 10 seconds, idling the main looper each round and
        // reading the messages with bob again until one shows up.
        for (int i = 0; i < 400 && (kept == null || kept.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            kept = MessageManager.getInstance().getMessagesWith("bob@im.local");
        }
        assertEquals(1, kept.size());
        assertEquals("hello alice", kept.get(0).getContent());
        assertEquals("bob-1", kept.get(0).getUniqueId());
        // "recv_message" is the direction given to a message that arrived from another account.
        assertEquals("recv_message", kept.get(0).getDir());
    }
}
