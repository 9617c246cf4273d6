/*
 * Checks forwarding end to end: alice signs in through the app while bob logs in on a raw Smack
 * connection, so the test sees what bob actually receives. newTransform forwards one text message
 * to bob; the callback must report success, bob must get a message with the same body and msgtype,
 * and alice's chat with bob must hold exactly one sent, successful copy. Teardown resets the app's
 * connection, disconnects bob and drops the database.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ak.db.DataBaseHelper;
import ak.im.module.ChatMessage;
import app.im.ServerRule;
import app.im.SignedIn;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.TransformCallback;

/** Forwarding sends a copy of each message to each target and keeps the copy in the target's chat. */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest {
    @Rule
    public ServerRule server = new ServerRule();
    private XMPPTCPConnection bob;

    @Before
    public void logIn() throws Exception {
        SignedIn.as("alice");
        // The connection goes to the rule's domain and port on the loopback address, with security
        // disabled so no certificate is needed.
        bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server.server.getDomain()).setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(server.server.getPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword("bob", ServerRule.PASSWORD).setResource("phone").build());
        bob.connect();
        bob.login();
    }

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
        if (bob != null) bob.disconnect();
        DataBaseHelper.destroy();
    }

    @Test
    public void aForwardedTextReachesTheTargetAndIsKept() throws Exception {
        // Capacity 4 leaves room for other messages bob may get; offer drops extras rather than
        // blocking the listener thread.
        BlockingQueue<Message> toBob = new ArrayBlockingQueue<>(4);
        bob.addAsyncStanzaListener(s -> toBob.offer((Message) s), StanzaTypeFilter.MESSAGE);
        ChatMessage original = new ChatMessage();
        original.setUniqueId("orig-1");
        original.setType("text");
        original.setContent("pass this on");
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean ok = new AtomicBoolean();
        ArrayList<Object> targets = new ArrayList<>(Collections.singletonList("bob@im.local"));
        MessageManager.getInstance().newTransform(null, Collections.singletonList(original), null, new TransformCallback() {
            @Override
            public void onSuccess() {
                ok.set(true);
                done.countDown();
            }

            @Override
            public void onFailed() {
                done.countDown();
            }
        }, targets, true, false, false, "test");
        // Either callback counts the latch down, so this await only proves an answer came; ok
        // tells success from failure.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(ok.get());

        // poll returns null after 10 seconds with nothing, which the next assert turns into a
        // plain failure.
        Message received = toBob.poll(10, TimeUnit.SECONDS);
        assertNotNull(received);
        assertEquals("pass this on", received.getBody());
        assertEquals("text", MessageManager.getStringProperty(received, "message.prop.im.msgtype"));

        // The copy is stored on alice's side under bob's JID, with dir send_message and status
        // success.
        List<ChatMessage> kept = MessageManager.getInstance().getMessagesWith("bob@im.local");
        assertEquals(1, kept.size());
        assertEquals("pass this on", kept.get(0).getContent());
        assertEquals("success", kept.get(0).getStatus());
        assertEquals("send_message", kept.get(0).getDir());
    }
}
