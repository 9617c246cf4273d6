/*
 * Robolectric tests that drive a group chat as alice, while a raw XMPP connection plays bob's
 * phone. The setup creates the group, logs alice in again through the app, turns the secure mode
 * on and opens the chat through the same launcher call the app uses. Each test types and sends a
 * text; sentAndAcknowledged waits until bob's connection has it and then answers with a delivery
 * control message. The tests then follow the message's read status, the receipt details screen and
 * the long-press menu. Teardown closes bob's connection before it turns the secure mode off and
 * logs out.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.application.AKApplication;
import ak.im.module.ChatMessage;
import ak.im.module.GroupUser;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.GardeRexUtils;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.R;
import app.im.SecureMode;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Alice's text in her group with bob, once bob's phone has it (its delivery receipt) and once he has read it. */
@RunWith(RobolectricTestRunner.class)
public class GroupReceiptsTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;
    private XMPPTCPConnection bobsPhone;
    /**
     * The listener queues every stanza bob's connection receives; sentAndAcknowledged scans this
     * queue for the sent body.
     */
    private final BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
    private GroupChatActivity chat;

    /** Alice makes the group with bob, logs in through the app, turns the secure mode on and opens it. */
    @Before
    public void openGroup() throws Exception {
        AKApplication.initRootPath();
        accounts = new AliceAndBob(server);
        accounts.befriend();
        String room = GroupManager.getInstance().createOneGroup(Arrays.asList("bob"), ""); // as "create group" does
        // The group is made in the helper's session, then alice logs in again through the app so
        // that the chat runs on the app's own login.
        accounts.logOut();
        LoginHelper.logIn("alice");
        // After the app login the group has to be known again; waitFor polls until the store has
        // it, because the chat cannot open without it.
        assertTrue(waitFor(() -> GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room)) != null));
        SecureMode.on();
        bobsPhone = LoginHelper.connect(server, "bob", (phone, m) -> bobGot.offer(m));
        // A bare Activity acts as the launcher. The intent that startChatActivity fires is taken
        // from its shadow and builds the real GroupChatActivity, so the chat gets the same extras
        // the app gives it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GardeRexUtils.startChatActivity(host, room, null, "group", null);
        chat = Robolectric.buildActivity(GroupChatActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        bobsPhone.disconnect();
        SecureMode.off();
        LoginHelper.logOut();
    }

    @Test
    public void theReceiptsListBobUnreadUntilHisPhoneReadsIt() throws Exception {
        String id = sentAndAcknowledged("did you read this");
        // The receipt is applied asynchronously. Because row binds the row anew on each call,
        // every poll sees the current read status of the tagged ChatMessage.
        assertTrue(waitFor(() -> "peer_received".equals(((ChatMessage) row("did you read this").getTag()).getReadStatus())));
        // The receipt indicator lies outside the content view, so it is reached through the root
        // view.
        row("did you read this").getRootView().findViewById(R.id.views_chat_receipt).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(GroupReceiptDetailsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GroupReceiptDetailsActivity> receipts = Robolectric.buildActivity(GroupReceiptDetailsActivity.class, intent).setup();
        GridView unread = receipts.get().findViewById(R.id.unread_msg_grid);
        GridView read = receipts.get().findViewById(R.id.read_msg_grid);
        // The grids fill asynchronously and the unread adapter stays null until then, so the null
        // check comes before the counts.
        assertTrue(waitFor(() -> unread.getAdapter() != null && unread.getAdapter().getCount() == 1 && read.getAdapter().getCount() == 0));
        assertEquals("bob", ((GroupUser) unread.getAdapter().getItem(0)).getName());
        assertTrue(unread.isShown() && !read.isShown()); // under "Unread (1)"; "Read" and its grid hide while no one read it

        bobsPhone.sendStanza(LoginHelper.ctrlMessage("alice@im.local", "read_receipts", id, "group")); // he reads it
        assertTrue(waitFor(() -> "peer_read".equals(MessageManager.getInstance().getOneMessageByUniqueId(id).getReadStatus())));
        // Without this pause and resume the grids keep their first counts, and the wait below
        // times out.
        receipts.pause().resume(); // they load again when the screen is back
        assertTrue(waitFor(() -> read.getAdapter().getCount() == 1 && unread.getAdapter().getCount() == 0));
    }

    /** Its menu offers the attention mark only once the text reached bob; it is then marked. */
    @Test
    public void theTextIsMarkedForAttention() throws Exception {
        String id = sentAndAcknowledged("read the rules");
        // The long press comes only after the status is success, so that the menu is built for a
        // delivered message.
        assertTrue(waitFor(() -> "success".equals(((ChatMessage) row("read the rules").getTag()).getStatus())));
        row("read the rules").performLongClick();
        assertTrue(waitFor(chat::isLongClickPopupShowing));
        ListView menu = (ListView) chat.getLongClickPopupWindow().getContentView();
        // The entry is found by its operation type, not by its position; the last match wins, and
        // -1 remains if none matches.
        int entry = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MsgLongClickMenuItem) menu.getAdapter().getItem(i)).getmOpType() == 1) entry = i;
        }
        assertTrue("no attention entry", entry >= 0);
        // A fresh item view from the adapter is passed as the view argument, with the index used
        // as both position and id.
        menu.performItemClick(menu.getAdapter().getView(entry, null, menu), entry, entry);
        assertTrue(waitFor(() -> "attention".equals(MessageManager.getInstance().getOneMessageByUniqueId(id).getmAttention())));
        assertTrue("not on the blackboard", waitFor(() -> chat.findViewById(R.id.rl_blackboard).isShown()
                && "read the rules".equals(((TextView) chat.findViewById(R.id.somebody_at_you)).getText().toString())));
    }

    /** Sends the text; bob's phone gets it and, once stored, acknowledges it (a delivery receipt), as his app does. Its id. */
    private String sentAndAcknowledged(String text) throws Exception {
        ((EditText) chat.findViewById(R.id.chat_content)).setText(text);
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        // Waiting until bob has the text makes sure the receipt cannot go out before the message
        // arrives.
        assertTrue(waitFor(() -> bobGot.stream().anyMatch(m -> text.equals(m.getBody()))));
        // The newest message stored for this chat is taken as the one just sent.
        java.util.List<ChatMessage> kept = MessageManager.getInstance().getMessagesWith(chat.getWith());
        String id = kept.get(kept.size() - 1).getUniqueId();
        // A short pause, then idling the main looper, lets the app finish its work on the send
        // before the receipt arrives.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The control message of type recv_receipts carries the message's unique id; the first
        // test expects it to turn the status into peer_received.
        bobsPhone.sendStanza(LoginHelper.ctrlMessage("alice@im.local", "recv_receipts", id, "group"));
        return id;
    }

    /** The part of the row of the message with the text that takes a press, bound as the list binds it. */
    private View row(String text) {
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Walks from the newest row to the oldest, so the latest message with this text wins; with
        // a null adapter the start index is -1 and the loop is skipped.
        for (int i = adapter == null ? -1 : adapter.getItemCount() - 1; i >= 0; i--) {
            // Rows are created and bound directly instead of read from the list's children, so the
            // search needs no layout and reflects the current data.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            View content = row.itemView.findViewById(R.id.views_chat_content);
            // The content view carries its ChatMessage as its tag; rows without the view or the
            // tag are skipped.
            if (content != null && content.getTag() instanceof ChatMessage && text.equals(((ChatMessage) content.getTag()).getContent())) {
                return content;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
