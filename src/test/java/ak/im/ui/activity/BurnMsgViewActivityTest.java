package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.SecureMode;
import app.im.ServerRule;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A received burn-after-reading text: shown once from the open chat, then destroyed. */
@RunWith(RobolectricTestRunner.class)
public class BurnMsgViewActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private XMPPTCPConnection bob;

    @After
    public void tearDown() {
        SecureMode.off();
        LoginHelper.logOut();
        if (bob != null) bob.disconnect();
    }

    @Test
    public void aBurnMessageIsShownAndThenLeavesTheChat() throws Exception {
        LoginHelper.makeFriends(server, "alice", "bob");
        bob = LoginHelper.connect(server, "bob");
        LoginHelper.logIn("alice");
        SecureMode.on(); // a person's chat lists its messages in the secure mode
        android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ak.im.utils.GardeRexUtils.startChatActivity(caller, "bob@im.local", null, "single", null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();

        Message burn = new Message(JidCreate.from("alice@im.local"), "read me once");
        burn.setType(Message.Type.chat);
        MessageManager.addProperty(burn, "message.prop.type", "message.prop.type.chat");
        MessageManager.addProperty(burn, "message.prop.chattype", "single");
        MessageManager.addProperty(burn, "message.prop.im.msgtype", "text");
        MessageManager.addProperty(burn, "message.prop.id", "burn-1");
        MessageManager.addProperty(burn, "message.prop.timestamp", Long.toString(System.currentTimeMillis()));
        MessageManager.addProperty(burn, "message.prop.destroy", "burn_after_read");
        bob.sendStanza(burn);
        RecyclerView list = chat.findViewById(app.im.R.id.chat_message_list);
        assertTrue(AliceAndBob.waitFor(() -> rowOf(list) != null));

        rowOf(list).performClick();
        BurnMsgViewActivity viewer = Robolectric.buildActivity(BurnMsgViewActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        assertEquals("read me once", ((TextView) viewer.findViewById(app.im.R.id.preview_text)).getText().toString());
        viewer.findViewById(app.im.R.id.edit_delete_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId("burn-1");
        assertEquals("burned", stored.getReadStatus());
        assertEquals("", stored.getContent());
        assertTrue(stored.isHidden());
        assertEquals(null, rowOf(list));
    }

    /** The tappable content of the burn message's row in the chat's list, null when it is not listed. */
    private static View rowOf(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            View content = row.itemView.findViewById(app.im.R.id.views_chat_content);
            if (content != null && content.getTag() instanceof ChatMessage
                    && "burn-1".equals(((ChatMessage) content.getTag()).getUniqueId())) return content;
        }
        return null;
    }
}
