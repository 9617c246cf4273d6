/*
 * Runs an end-to-end Robolectric check: bob sends a red packet as a chat message with its
 * properties, alice's core service stores it, and her chat lists it. The last row is created and
 * bound through the adapter to check its text, then tapped, which must start
 * RedPackageDetailActivity with the body parceled in its bundle. Accounts are set up for each
 * test; teardown destroys the service, turns secure mode off and logs out.
 */
package ak.im.modules.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.MessageManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.ChatActivity;
import ak.im.utils.GardeRexUtils;
import app.im.AliceAndBob;
import app.im.SecureMode;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** A red packet bob sends shows in alice's chat with him, and a tap opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class RedPackageDetailActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private ServiceController<AKCoreService> core;
    private AliceAndBob accounts;

    @Before
    public void setUp() throws Exception {
        core = Robolectric.buildService(AKCoreService.class).create(); // takes in the messages
        accounts = new AliceAndBob(server);
        accounts.befriend();
    }

    @After
    public void tearDown() {
        // Secure mode is turned off here because the test turns it on, so it does not carry into
        // the next test.
        core.destroy();
        SecureMode.off();
        accounts.logOut();
    }

    @Test
    public void aReceivedRedPacketOpensItsDetail() throws Exception {
        // As the compose screen's presenter builds it and the chat sends it.
        RedPacketMessageBody body = new RedPacketMessageBody("bob", "", "alice", "canopen", "t1",
                "Happy new year", "single_redpocket", "w-1", 1);
        // The stanza is addressed to alice; the JSON body plus these properties make it a
        // single-chat red packet message with a fixed id and the current time.
        Message m = new Message(JidCreate.from("alice@im.local"), Message.Type.chat);
        m.setBody(new Gson().toJson(body));
        JivePropertiesManager.addProperty(m, "message.prop.type", "message.prop.type.chat");
        JivePropertiesManager.addProperty(m, "message.prop.im.msgtype", "redpocket");
        JivePropertiesManager.addProperty(m, "message.prop.id", "bob-packet-1");
        JivePropertiesManager.addProperty(m, "message.prop.timestamp", Long.toString(System.currentTimeMillis()));
        JivePropertiesManager.addProperty(m, "message.prop.destroy", "never_burn");
        JivePropertiesManager.addProperty(m, "message.prop.chattype", "single");
        accounts.bob.sendStanza(m);
        // The chat is opened only once the message is stored under bob's JID, so the list has a
        // row to bind.
        assertTrue(AliceAndBob.waitFor(() -> MessageManager.getInstance().getMessagesWith("bob@im.local").size() == 1));

        SecureMode.on(); // the chat lists its messages only in the key's security mode
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GardeRexUtils.startChatActivity(caller, "bob@im.local", null, "single", null);
        // The chat is built from the intent the helper actually started, so it gets the same
        // extras a real launch would.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        RecyclerView list = chat.findViewById(app.im.R.id.chat_message_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Only the last item, the red packet, is checked; its row is made and bound directly
        // through the adapter instead of being read off the laid-out list.
        int last = adapter.getItemCount() - 1;
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(last));
        adapter.bindViewHolder(row, last);
        // The row's text is the red packet label, a space, then the greeting from the body.
        assertEquals(chat.getString(app.im.R.string.ref_get_red_packet) + " Happy new year",
                ((TextView) row.itemView.findViewById(app.im.R.id.views_chat_text)).getText().toString());
        row.itemView.findViewById(app.im.R.id.views_chat_content).performClick();

        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(RedPackageDetailActivity.class.getName(), next.getComponent().getClassName());
        RedPackageDetailActivity detail = Robolectric.buildActivity(RedPackageDetailActivity.class, next).setup().get();
        // The wallet answers unpaid, so no detail fills the page.
        Thread.sleep(300);
        // Idling the main looper runs what the wallet's answer posted during the sleep; the title
        // must still be empty afterwards.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) detail.findViewById(app.im.R.id.mTVRedPackageTitle)).getText().toString());
        // The detail intent carries the body in a bundle, and its wallet id is the one set when
        // the body was built.
        assertEquals("w-1", next.getBundleExtra("red_package_bundle_extra")
                .<RedPacketMessageBody>getParcelable("red_package_body_extra").getWalletid());
    }
}
