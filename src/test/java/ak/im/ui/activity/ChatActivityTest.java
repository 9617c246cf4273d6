package ak.im.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.ChatMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.GardeRexUtils;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.Reach;
import app.im.SecureMode;
import app.im.ServerRule;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The single chat: alice opens it as a contact's page does and talks to bob. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;

    @Before
    public void logIn() throws Exception {
        accounts = new AliceAndBob(server);
        accounts.befriend();
    }

    @After
    public void tearDown() {
        SecureMode.off();
        accounts.logOut();
    }

    private ChatActivity openChatWithBob() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GardeRexUtils.startChatActivity(caller, "bob@im.local", null, "single", null);
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aTypedTextIsDeliveredToTheOtherAccount() throws Exception {
        SecureMode.on(); // the chat shows its list and input only in the key's security mode
        ChatActivity chat = openChatWithBob();
        EditText input = chat.findViewById(app.im.R.id.chat_content);
        Reach.type(input, "hello bob");
        Reach.tap(chat.findViewById(app.im.R.id.chat_normal_sendbtn));
        Message got = accounts.nextToBob();
        assertNotNull(got);
        assertEquals("hello bob", got.getBody());
        assertEquals("", input.getText().toString());
        List<ChatMessage> kept = MessageManager.getInstance().getMessagesWith("bob@im.local");
        assertEquals(1, kept.size());
        assertEquals("hello bob", kept.get(0).getContent());
    }

    /** The chat's camera: the photo it takes goes to bob. */
    @Test
    public void aPhotoTakenInTheChatReachesTheOtherAccount() throws Exception {
        SecureMode.on(); // the chat's tools send only in the key's security mode
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA); // as the user allows it
        ChatActivity chat = openChatWithBob();
        Reach.tap(chat.findViewById(app.im.R.id.photo_sml_btn));
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream photo = chat.getContentResolver().openOutputStream(out)) { // as the camera writes it
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Message got = accounts.nextToBob();
        assertNotNull(got);
        assertEquals("image", MessageManager.getStringProperty(got, "message.prop.im.msgtype"));
        assertNotNull(server.server.files().file(JSON.parseObject(got.getBody()).getString("key")));
    }

    /** The chat's video button opens the recorder; the clip it hands back goes to bob. */
    @Test
    public void aClipRecordedInTheChatReachesTheOtherAccount() throws Exception {
        SecureMode.on(); // the chat's tools send only in the key's security mode
        ChatActivity chat = openChatWithBob();
        Reach.tap(chat.findViewById(app.im.R.id.video_sml_btn));
        ShadowActivity.IntentForResult recorder = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(app.im.NewMediaRecordActivity.class.getName(), recorder.intent.getComponent().getClassName());
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"); // as the recorder leaves it
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24});
        shadowOf(chat).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().putExtra("video_path_key", clip.getPath()));
        Message got = accounts.nextToBob();
        assertNotNull(got);
        assertEquals("video", MessageManager.getStringProperty(got, "message.prop.im.msgtype"));
    }

    /** Types and sends a text; the kept copy. */
    private ChatMessage send(ChatActivity chat, String text) throws Exception {
        ((EditText) chat.findViewById(app.im.R.id.chat_content)).setText(text);
        chat.findViewById(app.im.R.id.chat_normal_sendbtn).performClick();
        assertEquals(text, accounts.nextToBob().getBody());
        List<ChatMessage> kept = MessageManager.getInstance().getMessagesWith("bob@im.local");
        return kept.get(kept.size() - 1);
    }

    @Test
    public void aQuotedMessageGoesOutWithTheReply() throws Exception {
        SecureMode.on(); // the chat shows its list and input only in the key's security mode
        ChatActivity chat = openChatWithBob();
        ChatMessage first = send(chat, "first");
        chat.onLongClickMenuItem(first, new MsgLongClickMenuItem(21, "quote"), chat.findViewById(app.im.R.id.chat_message_list));
        ((EditText) chat.findViewById(app.im.R.id.chat_content)).setText("about that");
        chat.findViewById(app.im.R.id.chat_normal_sendbtn).performClick();
        Message reply = accounts.nextToBob();
        assertEquals("about that", reply.getBody());
        assertEquals(first.getUniqueId(), MessageManager.getStringProperty(reply, "message.prop.ref_uid"));
        // the reply's bubble shows what it quotes; a long press there opens the message's menu
        assertTrue(AliceAndBob.waitFor(() -> quoteOn(chat, "about that") != null));
        TextView quote = quoteOn(chat, "about that");
        String me = UserManager.getInstance().getUserMe().getDisplayName(); // the quoted sender, by the name the chat shows
        assertEquals(me + ": first", quote.getText().toString());
        quote.performLongClick();
        assertTrue(AliceAndBob.waitFor(chat::isLongClickPopupShowing));
    }

    /** The quote shown in the bubble of the listed message with the text; null while there is none. */
    private static TextView quoteOn(ChatActivity chat, String text) {
        RecyclerView list = chat.findViewById(app.im.R.id.chat_message_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = adapter == null ? -1 : adapter.getItemCount() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            View content = row.itemView.findViewById(app.im.R.id.views_chat_content);
            TextView quote = row.itemView.findViewById(app.im.R.id.views_chat_ref);
            if (content != null && content.getTag() instanceof ChatMessage && text.equals(((ChatMessage) content.getTag()).getContent())) {
                return quote.getVisibility() == View.VISIBLE ? quote : null;
            }
        }
        return null;
    }

    @Test
    public void aDeletedMessageIsGoneFromTheChat() throws Exception {
        SecureMode.on(); // the chat shows its list and input only in the key's security mode
        ChatActivity chat = openChatWithBob();
        ChatMessage first = send(chat, "first");
        send(chat, "second");
        chat.onLongClickMenuItem(first, new MsgLongClickMenuItem(7, "delete"), chat.findViewById(app.im.R.id.chat_message_list));
        AliceAndBob.waitFor(() -> MessageManager.getInstance().getMessagesWith("bob@im.local").size() == 1);
        List<ChatMessage> kept = MessageManager.getInstance().getMessagesWith("bob@im.local");
        assertEquals(1, kept.size());
        assertEquals("second", kept.get(0).getContent());
    }

    @Test
    public void anEmojiPickedFromThePanelIsSent() throws Exception {
        SecureMode.on(); // the chat shows its list and input only in the key's security mode
        ChatActivity chat = openChatWithBob();
        Reach.tap(chat.findViewById(app.im.R.id.chat_emoji_btn));
        ViewPager pages = chat.findViewById(app.im.R.id.vp_contains);
        Reach.tapRow((GridView) Reach.shown(pages).getChildAt(0), 0); // the first page's first emoji
        EditText input = Reach.shown(chat.findViewById(app.im.R.id.chat_content)); // the panel leaves the input its line
        String emoji = input.getText().toString();
        assertFalse(emoji.isEmpty());
        Reach.shown(chat.findViewById(app.im.R.id.chat_message_list));
        Reach.tap(chat.findViewById(app.im.R.id.chat_normal_sendbtn));
        assertEquals(emoji, accounts.nextToBob().getBody());
    }

    /** Forwarding opens the chat picker with the message; it asks by the chat's name, and the chat picked gets a copy. */
    @Test
    public void aForwardedMessageGoesToTheChatPicked() throws Exception {
        SecureMode.on(); // the chat, and the picker, list chats only in the key's security mode
        ChatActivity chat = openChatWithBob();
        ChatMessage first = send(chat, "pass it on");
        chat.onLongClickMenuItem(first, new MsgLongClickMenuItem(5, "forward"), chat.findViewById(app.im.R.id.chat_message_list));
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(RecentChatListActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("pass it on", MessageManager.getTmpMsg(pick.getStringExtra("message.im.key")).getContent());
        RecentChatListActivity picker = Robolectric.buildActivity(RecentChatListActivity.class, pick).setup().get();
        ListView list = picker.findViewById(app.im.R.id.recent_chat_list);
        assertTrue(AliceAndBob.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        assertEquals("bob@im.local", ((ak.im.module.ChatHisBean) list.getAdapter().getItem(0)).getWith());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        android.widget.TextView ask = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(app.im.R.id.akey_dialog_message);
        assertEquals("Forward to Bob?", ask.getText().toString());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(app.im.R.id.akey_dialog_positive).performClick();
        Message forwarded = accounts.nextToBob();
        assertNotNull(forwarded);
        assertEquals("pass it on", forwarded.getBody());
        assertTrue(AliceAndBob.waitFor(picker::isFinishing));
        assertEquals("Forwarded", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(2, MessageManager.getInstance().getMessagesWith("bob@im.local").size());
    }

    /** Alice sends a file while bob is away; bob, signed in on the app, taps it and gets the same bytes. */
    @Test
    public void aFileSentFromTheChatIsDownloadedByTheOtherAccount() throws Exception {
        accounts.bob.disconnect();
        SecureMode.on(); // the chat's tools send only in the key's security mode
        ChatActivity chat = openChatWithBob();
        byte[] content = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        File file = ChatFiles.pick(chat, "minutes.txt", content);
        assertTrue(AliceAndBob.waitFor(() -> MessageManager.getInstance().getMessagesWith("bob@im.local").size() == 1
                && "success".equals(MessageManager.getInstance().getMessagesWith("bob@im.local").get(0).getStatus())));
        ChatMessage sent = MessageManager.getInstance().getMessagesWith("bob@im.local").get(0);
        assertArrayEquals(content, server.server.files().file(sent.getAttachment().getKey()));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView sentList = chat.findViewById(app.im.R.id.chat_message_list);
        assertNotNull("the finished send stays listed", BurnInOpenChat.rowOf(sentList, sent.getUniqueId()));
        chat.finish();

        accounts.logOut();
        try {
            LoginHelper.logIn("bob");
            assertTrue(AliceAndBob.waitFor(() -> MessageManager.getInstance().getMessagesWith("alice@im.local").size() == 1));
            assertNull(received().getAttachment().getSrcUri()); // the sender's path stays the sender's
            UserManager.getInstance().syncContactsFromRoster();
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            GardeRexUtils.startChatActivity(caller, "alice@im.local", null, "single", null);
            ChatActivity bobsChat = Robolectric.buildActivity(ChatActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
            RecyclerView list = bobsChat.findViewById(app.im.R.id.chat_message_list);
            tapRow(list, list.getAdapter().getItemCount() - 1, app.im.R.id.views_chat_content);
            assertTrue(AliceAndBob.waitFor(() -> "download".equals(received().getAttachment().getFileStatus())));
            File got = new File(received().getAttachment().getSrcUri());
            assertArrayEquals(content, Files.readAllBytes(got.toPath()));
            assertFalse(got.equals(file));
        } finally {
            LoginHelper.logOut();
        }
    }

    /** The one message bob has from alice, as stored. */
    private static ChatMessage received() {
        return MessageManager.getInstance().getMessagesWith("alice@im.local").get(0);
    }

    /** Binds the list's row at the position as the list would and taps its view (0: the row itself). */
    private static void tapRow(RecyclerView list, int position, int viewId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        (viewId == 0 ? row.itemView : row.itemView.findViewById(viewId)).performClick();
    }
}
