package ak.im.ui.activity;

import app.im.AliceAndBob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ak.im.sdk.manager.MessageManager;
import app.im.IdRes2;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;
import android.widget.EditText;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** A broadcast typed on the new broadcast screen reaches each chosen user. */
@RunWith(RobolectricTestRunner.class)
public class NewBroadcastActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private XMPPTCPConnection bob;

    @Before
    public void setUp() throws Exception {
        SignedIn.as("alice");
        bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server.server.getDomain()).setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(server.server.getPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword("bob", ServerRule.PASSWORD).setResource("phone").build());
        bob.connect();
        bob.login();
    }

    @After
    public void tearDown() {
        if (bob != null) bob.disconnect();
        SignedIn.out();
    }

    @Test
    public void aBroadcastReachesTheChosenUser() throws Exception {
        BlockingQueue<Message> toBob = new ArrayBlockingQueue<>(4);
        bob.addAsyncStanzaListener(s -> toBob.offer((Message) s), StanzaTypeFilter.MESSAGE);
        // as BroadcastMessageActivity starts it with the users picked
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), "ak.im.ui.activity.NewBroadcastActivity");
        intent.putStringArrayListExtra("aim_user_list", new ArrayList<>(Collections.singletonList("bob@im.local")));
        NewBroadcastActivity activity = Robolectric.buildActivity(NewBroadcastActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(IdRes2.chat_content)).setText("meeting at ten");
        activity.findViewById(IdRes2.chat_normal_sendbtn).performClick();

        Message received = null;
        for (int i = 0; i < 200 && received == null; i++) {
            AliceAndBob.waitFor(() -> !toBob.isEmpty());
            received = toBob.poll();
        }
        assertNotNull(received);
        assertEquals("meeting at ten", received.getBody());
        assertEquals("text", MessageManager.getStringProperty(received, "message.prop.im.msgtype"));
    }
}
