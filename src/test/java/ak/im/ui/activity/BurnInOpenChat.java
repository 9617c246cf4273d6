package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.SecureMode;
import app.im.ServerRule;
import app.im.SignedIn;
import event.SyncCompleteEvent;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;

/**
 * Alice's open chat with bob, in the secure mode, where bob's burn-after-reading messages arrive.
 * One test a class: a second login in the same process gets no live messages.
 */
abstract class BurnInOpenChat {
    @Rule
    public ServerRule server = new ServerRule();
    XMPPTCPConnection bob;
    ChatActivity chat;
    private RecyclerView list;

    /** Alice logs in, switches the secure mode on (a person's chat lists its messages only then) and opens bob's chat. */
    @Before
    public void openChat() throws Exception {
        LoginHelper.makeFriends(server, "alice", "bob");
        bob = LoginHelper.connect(server, "bob");
        EventBus.getDefault().removeStickyEvent(SyncCompleteEvent.class);
        LoginHelper.logIn("alice");
        assertTrue(AliceAndBob.waitFor(() -> EventBus.getDefault().getStickyEvent(SyncCompleteEvent.class) != null));
        SecureMode.on();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ak.im.utils.GardeRexUtils.startChatActivity(caller, "bob@im.local", null, "single", null);
        chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        list = chat.findViewById(app.im.R.id.chat_message_list);
    }

    @After
    public void tearDown() {
        SecureMode.off();
        LoginHelper.logOut();
        SignedIn.out();
        if (bob != null) bob.disconnect();
    }

    /** Bob sends a burn-after-reading message, and alice's open chat lists it; its id. */
    String burnFromBob(String type, String body) throws Exception {
        Message burn = LoginHelper.chatMessage("alice@im.local", type, body);
        MessageManager.addProperty(burn, "message.prop.destroy", "burn_after_read");
        bob.sendStanza(burn);
        String id = MessageManager.getStringProperty(burn, "message.prop.id");
        assertTrue(AliceAndBob.waitFor(() -> rowOf(id) != null));
        return id;
    }

    /** The tappable content of the message's row in the chat's list, null when it is not listed. */
    View rowOf(String uniqueId) {
        return rowOf(list, uniqueId);
    }

    /** The tappable content of the message's row in a chat's list, bound as the list binds it; null when it is not listed. */
    static View rowOf(RecyclerView list, String uniqueId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            View content = row.itemView.findViewById(app.im.R.id.views_chat_content);
            if (content != null && content.getTag() instanceof ChatMessage
                    && uniqueId.equals(((ChatMessage) content.getTag()).getUniqueId())) return content;
        }
        return null;
    }
}
