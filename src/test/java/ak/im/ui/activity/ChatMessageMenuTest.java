/*
 * Exercises long-press menu entries in person and group chats against a test server; each test
 * opens a chat, long-presses one message's row through pick, and chooses the entry by its numeric
 * op type. logIn runs before every test: it sets the root path, turns on the server's ai_translate
 * setting, makes alice and bob friends, and requires loadServerConfig to return 0. tearDown leaves
 * secure mode and logs out both the accounts object and LoginHelper. The helpers build the chats:
 * chat opens one by jid, chatWithPicture sends a picture first, and groupWhere makes a group whose
 * members post while alice is offline. row binds list rows from the end to find a message's
 * content view, while last and group read the stored messages and the group record.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ak.application.AKApplication;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.utils.FileUtil;
import ak.im.utils.GardeRexUtils;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.R;
import app.im.SecureMode;
import app.im.ServerRule;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.kyleduo.switchbutton.SwitchButton;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The long-press menu's entries that each chat page numbers its own way: a user long-presses a
 * message's row in the open chat and picks the entry.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageMenuTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;

    @Before
    public void logIn() throws Exception {
        AKApplication.initRootPath();
        server.server.garderex().setSetting("ai_translate", "true"); // the server offers translation
        accounts = new AliceAndBob(server);
        accounts.befriend();
        // Loads the server's config, including the translation setting turned on above, into the
        // app; the tests go on only if the result is 0.
        assertEquals(0, AppConfigManager.getInstance().loadServerConfig());
    }

    @After
    public void tearDown() {
        SecureMode.off();
        // Both logouts are needed: the accounts object ends the sessions it opened, and
        // LoginHelper ends alice's second login made in groupWhere.
        accounts.logOut();
        LoginHelper.logOut();
    }

    // ---------------------------------------------------------------- a person's chat

    @Test
    public void aPictureSavedAsIsCopiedToTheDownloads() throws Exception {
        ChatActivity chat = chatWithPicture();
        // Storage writing is granted before the pick, so the save entry can write into the
        // download folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A null text picks the newest message, which is the picture just sent.
        pick(chat, null, 10);
        // The picture's source path comes from the stored attachment; the copy in the download
        // folder must have the same name and the same bytes.
        File picture = new File(last("bob@im.local").getAttachment().getSrcUri());
        File saved = new File(FileUtil.getDownloadPath(chat), picture.getName());
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aPictureAddedToTheStickersIsKeptOnTheServer() throws Exception {
        pick(chatWithPicture(), null, 18);
        // Each poll syncs again; syncFromServer must return 0 and the current list must then hold
        // exactly one sticker.
        assertTrue(waitFor(() -> EmoticonManager.getInstance().syncFromServer() == 0
                && EmoticonManager.getInstance().getCurrentEmoticon().size() == 1));
    }

    /** The chat with oneself keeps the cloud drive: a note goes into one of its folders. */
    @Test
    public void aNoteInTheChatWithOneselfMovesToAFolder() throws Exception {
        SecureMode.on();
        MessageManager.getInstance().createClassifyOnServer("Plans"); // as the drive's folders screen makes one
        ChatActivity chat = chat("alice@im.local");
        send(chat, "buy milk");
        // The note must be stored as sent before its row is long-pressed.
        assertTrue(waitFor(() -> "success".equals(last("alice@im.local").getStatus())));
        pick(chat, "buy milk", 13);
        // Polled because the folder dialog, with its titled list, may not be shown right after the
        // click.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_with_title_listview) != null));
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_with_title_listview);
        // Clicks the first folder's view; with only 'Plans' made, index 0 is that folder.
        folders.getAdapter().getView(0, null, folders).performClick();
        // The server's first folder must then count one note.
        assertTrue(waitFor(() -> MessageManager.getInstance().queryClassifyFromServer().get(0).getCount() == 1));
    }

    @Test
    public void theTranslationSettingsSwitchTranslatingWhatIsSent() throws Exception {
        SecureMode.on();
        ChatActivity chat = chat("bob@im.local");
        send(chat, "hello");
        // Opens the translation settings dialog for this chat from the sent message.
        pick(chat, "hello", 17);
        View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // first searches the dialog's whole window depth-first and returns the first switch it
        // meets.
        first(settings, SwitchButton.class).performClick(); // "Translate what I send"
        // The config for bob with 1 must then report translation of sent messages as on.
        assertTrue(waitFor(() -> SessionManager.getInstance().getTranslateConfigByWith("bob@im.local", 1).getOpenSent()));
    }

    // ---------------------------------------------------------------- a group's chat

    @Test
    public void aTranslationAskedForShowsTheServersAnswer() throws Exception {
        // The message comes from bob; asking for its translation must end in a toast with the
        // server's refusal text.
        pick(groupWhere("bob", "bonjour"), "bonjour", 22);
        assertTrue(waitFor(() -> "Translation is not available on this server.".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aMessageMarkedForAttentionIsKeptMarked() throws Exception {
        GroupChatActivity chat = groupWhere("bob", "meeting at ten");
        pick(chat, "meeting at ten", 1);
        // The group's last stored message must carry 'attention' after the pick.
        assertTrue(waitFor(() -> "attention".equals(last(chat.getWith()).getmAttention())));
    }

    @Test
    public void onlyTheMembersMessagesAreListed() throws Exception {
        // Two members post, bob then carol, so the list holds both messages before the filter.
        GroupChatActivity chat = groupWhere("bob", "hi all", "carol", "me too");
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        // Waits for carol's message to be listed, so the filter below has a row to hide.
        assertTrue(waitFor(() -> row(list, "me too") != null));
        pick(chat, "hi all", 8);
        // After picking on bob's message, carol's row must disappear while bob's stays.
        assertTrue(waitFor(() -> row(list, "me too") == null && row(list, "hi all") != null));
    }

    @Test
    public void theSenderGoesOnTheSpecialAttentionList() throws Exception {
        GroupChatActivity chat = groupWhere("bob", "hi all");
        pick(chat, "hi all", 9);
        // The group record must then list bob in its attention list.
        assertTrue(waitFor(() -> group(chat.getWith()).isMemberInAttentionList("bob")));
    }

    @Test
    public void theOwnerRemovesTheSenderFromTheGroup() throws Exception {
        GroupChatActivity chat = groupWhere("bob", "hi all");
        // The short name is read before the removal, because the group is later queried and looked
        // up by it.
        String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(chat.getWith());
        pick(chat, "hi all", 11);
        // Confirms the removal in the dialog that the entry opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive).performClick();
        assertTrue(waitFor(() -> {
            // Each poll asks the server for the group's info and blocks for the first answer, so
            // the cached group read next is fresh.
            GroupManager.getInstance().queryGroupInfoRx(simpleName).blockingFirst();
            return !GroupManager.getInstance().getOneGroupFromTempGroup(simpleName).isMember("bob");
        }));
    }

    // ---------------------------------------------------------------- helpers

    /** Alice's chat with the account, opened as a contact's page opens it. */
    private static ChatActivity chat(String jid) {
        // A blank host activity starts the chat through the app's own launcher, and the captured
        // intent builds the chat, so it gets the extras a real start gives.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GardeRexUtils.startChatActivity(caller, jid, null, "single", null);
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    /** Alice's chat with bob in the secure mode, where she has sent a picture, as the picker hands it back. */
    private ChatActivity chatWithPicture() throws Exception {
        // Switched on before the chat is built, since the picture button and the list are used in
        // this mode.
        SecureMode.on();
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "view.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A small blank 40 by 30 PNG is enough for a picture message.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChatActivity chat = chat("bob@im.local");
        chat.findViewById(R.id.image_sml_btn).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        ArrayList<String> picked = new ArrayList<>();
        picked.add(image.getPath());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("imageUrl", picked));
        // Returns only after the upload reaches 'success', so the picture's row is there for pick.
        assertTrue(waitFor(() -> "success".equals(last("bob@im.local").getStatus())));
        return chat;
    }

    /**
     * A group of alice's with bob and carol, where each speaker said a text while she was away
     * (lines: a member, then the text); her chat, opened as the chat list opens it, once she is back.
     */
    private GroupChatActivity groupWhere(String... lines) throws Exception {
        // Carol is added with the shared password; bob comes from the accounts made before each
        // test.
        server.server.addAccount("carol", ServerRule.PASSWORD);
        // The value returned is the room's jid, used below as the stanza's target and as the chat
        // to open.
        String room = GroupManager.getInstance().createOneGroup(Arrays.asList("bob", "carol"), ""); // as "create group" does
        // Alice goes offline so each member's text is kept for her as an offline stanza.
        accounts.logOut();
        // Lines come in pairs: for 'bob', 'hi all', 'carol', 'me too' the loop runs at i = 0 and i
        // = 2, giving two posts.
        for (int i = 0; i < lines.length; i += 2) {
            XMPPTCPConnection member = LoginHelper.connect(server, lines[i]);
            Message said = new Message(JidCreate.entityBareFrom(room), Message.Type.groupchat);
            said.setBody(lines[i + 1]);
            MessageManager.addProperty(said, "message.prop.type", "message.prop.type.chat");
            member.sendStanza(said);
            String text = lines[i + 1];
            // Waits until the server keeps the text for alice before the member disconnects; text
            // is copied to a local so the lambda can use it.
            assertTrue(waitFor(() -> server.server.getOfflineStanzas("alice").stream().anyMatch(x -> x.contains(text))));
            member.disconnect();
        }
        LoginHelper.logIn("alice");
        // After alice logs back in, waits for the group to be known and for at least one stored
        // message per pair; four lines give two.
        assertTrue(waitFor(() -> group(room) != null && MessageManager.getInstance().getMessagesWith(room).size() >= lines.length / 2));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Opened with the group type, so the captured intent builds a GroupChatActivity.
        GardeRexUtils.startChatActivity(host, room, null, "group", null);
        return Robolectric.buildActivity(GroupChatActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Fills the input box and taps send; waiting for delivery is left to the caller.
     */
    private static void send(BaseChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_content)).setText(text);
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
    }

    /** Long-presses the listed message with the text (the last message, for null) and picks the entry op. */
    private static void pick(BaseChatActivity chat, String text, int op) throws InterruptedException {
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        // Polled because a sent or fetched message may be listed only after the adapter refreshes.
        assertTrue(waitFor(() -> row(list, text) != null));
        row(list, text).performLongClick();
        assertTrue(waitFor(chat::isLongClickPopupShowing));
        ListView menu = (ListView) chat.getLongClickPopupWindow().getContentView();
        // Entries are matched by op type rather than position, because the entries' order differs
        // between chat pages.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MsgLongClickMenuItem) menu.getAdapter().getItem(i)).getmOpType() == op) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                // Idling the main looper lets the entry's posted work run before the caller checks
                // its effects.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry has that op type.
        fail("the menu offers no entry " + op);
    }

    /** The part of the row of the message with the text (of the last message, for null) that takes a long press. */
    private static View row(RecyclerView list, String text) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Searches from the newest row down, so for a null text the first bound message row is the
        // last message; with 3 items i goes 2, 1, 0, and a missing adapter starts at -1 and binds
        // nothing.
        for (int i = adapter == null ? -1 : adapter.getItemCount() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            View content = row.itemView.findViewById(R.id.views_chat_content);
            // The content view's tag must be a ChatMessage; when a text is given, its content must
            // match exactly.
            if (content != null && content.getTag() instanceof ChatMessage
                    && (text == null || text.equals(((ChatMessage) content.getTag()).getContent()))) {
                return content;
            }
        }
        return null;
    }

    /**
     * Depth-first, parent before children: the view itself is returned if it has the type,
     * otherwise its children are searched in order and the first hit wins; null if none matches.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static ChatMessage last(String with) {
        List<ChatMessage> kept = MessageManager.getInstance().getMessagesWith(with);
        // An empty history yields a blank ChatMessage instead of null, so the callers' polls read
        // its fields without a null check.
        return kept.isEmpty() ? new ChatMessage() : kept.get(kept.size() - 1);
    }

    private static Group group(String room) {
        // The room's jid is first turned into its short name, which the group lookup takes.
        return GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
    }
}
