/*
 * Drives alice's side of group chats through the app's screens against the test server.
 * createGroupWithBob picks bob on the contact picker, and each test builds the next screen from
 * the intent that the previous screen recorded. Bob's side is read in one of two ways: through
 * accounts.nextToBob, or, where his screens matter, by logging him into the app with LoginHelper
 * after alice logs out. Sending needs the key's secure mode, which is switched on with
 * SecureMode.on() before the chat is built and switched off in tearDown. The shown, rows and
 * fileRow helpers bind the chat list's rows through its adapter to read what each row shows.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.application.AKApplication;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.User;
import ak.im.modules.redpacket.SendRedPackageActivity;
import ak.im.modules.redpacket.WealedgerSettingPWDActivity;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.FileUtil;
import ak.im.utils.GardeRexUtils;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.SecureMode;
import app.im.ServerRule;
import app.im.Reach;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.impl.JidCreate;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import event.SyncCompleteEvent;

/** Groups: alice makes one with bob from the main screen's "create group" and talks in it. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {
    /**
     * JUnit builds a new instance of the class for each test, so each test gets its own
     * ServerRule.
     */
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;

    @Before
    public void logIn() throws Exception {
        AKApplication.initRootPath(); // this run's folders, as the start screen makes them
        accounts = new AliceAndBob(server);
        // createGroupWithBob looks for bob among alice's contacts, so he is made her contact
        // first.
        accounts.befriend();
    }

    @After
    public void tearDown() {
        // As an @After method this runs after every test, failed ones too, so the next test starts
        // with secure mode off and with no one logged in.
        SecureMode.off();
        accounts.logOut();
    }

    /** Picks bob on the contact picker that the main screen opens for a new group, and confirms. */
    private Intent createGroupWithBob() throws Exception {
        // The picker is started by hand with the extras for a new group, not through the main
        // screen.
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class);
        pick.putExtra("purpose", "create_group");
        pick.putExtra("select_a_group_from_more", true);
        ActivityController<UserListActivity> controller = Robolectric.buildActivity(UserListActivity.class, pick).setup();
        UserListActivity picker = controller.get();
        ListView list = picker.findViewById(app.im.R.id.contacts_list);
        // A one-element array, because the lambda can only capture effectively final locals and
        // still has to store the row it finds.
        int[] bob = {-1};
        assertTrue(AliceAndBob.waitFor(() -> { // the contacts are listed once loaded
            ListAdapter adapter = list.getAdapter();
            // The adapter may still be null; the loop then runs zero times and the check returns
            // false. If bob were listed twice, the later row would win.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof User && "bob".equals(((User) adapter.getItem(i)).getName())) bob[0] = i;
            }
            return bob[0] >= 0;
        }));
        Reach.tapRow(list, bob[0]);
        Reach.tap(picker.findViewById(app.im.R.id.confirm_btn));
        // peek leaves the intent queued, so getNextStartedActivity below can still take it once
        // the wait ends.
        assertTrue(AliceAndBob.waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null));
        assertTrue(picker.isFinishing());
        // Takes the finishing picker through pause, stop and destroy before its started intent is
        // handed back.
        controller.pause().stop().destroy();
        return shadowOf(picker).getNextStartedActivity();
    }

    @Test
    public void aGroupMadeWithAContactOpensItsChat() throws Exception {
        Intent chat = createGroupWithBob();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // aim_group carries the group's full room name, which the manager maps to the simple name
        // it keeps the group under.
        String room = chat.getStringExtra("aim_group");
        Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
        assertNotNull(group);
        assertTrue(group.isMember("bob"));
        assertEquals("alice", group.getmOwner().getName());
    }

    /**
     * With the server's red packets on, the group chat's add panel offers one, which asks for the
     * wallet password first; once it is set, the red packet is filled in and its payment refused.
     */
    @Test
    public void theAddPanelOffersARedPacketInTheGroupChat() throws Exception {
        // Turns red packets on at the server and reloads the config; the test requires
        // loadServerConfig to return 0 before the chat is built.
        server.server.garderex().setSetting("red_packet", "true");
        assertEquals(0, AppConfigManager.getInstance().loadServerConfig());
        Intent open = createGroupWithBob();
        SecureMode.on();
        // Secure mode is on before this point, so the chat shows its tools.
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        Reach.tap(chat.findViewById(app.im.R.id.chat_add_more_btn));
        RecyclerView tools = chat.findViewById(app.im.R.id.ll_add_operation);
        View redPacket = null;
        // Finds the red packet tool by its label, compared with the app's own string rather than
        // fixed text. If several rows matched, the last one would be kept.
        for (int i = 0; i < tools.getChildCount(); i++) {
            TextView label = tools.getChildAt(i).findViewById(app.im.R.id.tv_chat_op);
            if (chat.getString(app.im.R.string.red_packet).equals(label.getText().toString())) redPacket = tools.getChildAt(i);
        }
        assertNotNull(redPacket);
        Reach.tap(redPacket);
        // With no wallet password set yet, the tap opens a dialog instead of the red packet
        // screen, and its positive button must read "set now".
        TextView setNow = ShadowDialog.getLatestDialog().findViewById(app.im.R.id.akey_dialog_positive);
        assertEquals(chat.getString(app.im.R.string.dialog_set_now), setNow.getText().toString());
        Reach.tap(setNow);
        Intent setPassword = shadowOf(chat).getNextStartedActivity();
        assertEquals(WealedgerSettingPWDActivity.class.getName(), setPassword.getComponent().getClassName());
        WealedgerSettingPWDActivity wallet = Robolectric.buildActivity(WealedgerSettingPWDActivity.class, setPassword).setup().get();
        // The account password comes first, then the same six digits twice: once as the payment
        // password and once as its confirmation.
        Reach.type(wallet.findViewById(app.im.R.id.mETAccountPWD), ServerRule.PASSWORD);
        Reach.type(wallet.findViewById(app.im.R.id.mETDealPWD), "123456");
        Reach.type(wallet.findViewById(app.im.R.id.mETConfirmDealPWD), "123456");
        View confirm = wallet.findViewById(app.im.R.id.mBtnConfirm);
        // The confirm button is awaited until it is enabled, since it is tapped only after all
        // three fields are filled.
        assertTrue(AliceAndBob.waitFor(confirm::isEnabled));
        Reach.tap(confirm);
        // The wallet screen finishing is the sign that the password was taken.
        assertTrue(AliceAndBob.waitFor(wallet::isFinishing));

        Reach.tap(redPacket); // now the red packet's own screen
        Intent compose = shadowOf(chat).getNextStartedActivity();
        assertEquals(SendRedPackageActivity.class.getName(), compose.getComponent().getClassName());
        SendRedPackageActivity packet = Robolectric.buildActivity(SendRedPackageActivity.class, compose).setup().get();
        Reach.type(packet.findViewById(app.im.R.id.mETSum), "1");
        Reach.type(packet.findViewById(app.im.R.id.mETNum), "1");
        Reach.type(packet.findViewById(app.im.R.id.mETTitle), "Happy");
        View send = packet.findViewById(app.im.R.id.mBtnConfirm);
        assertTrue(AliceAndBob.waitFor(send::isEnabled));
        // The server does not pay, so the expected outcome is the app's "unpaid" toast and not a
        // sent message.
        Reach.tap(send);
        String unpaid = packet.getString(app.im.R.string.utils_wallet_unpaid);
        assertTrue(AliceAndBob.waitFor(() -> unpaid.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** In the secure mode the group's name is light on the dark title bar, as a person's chat's is. */
    @Test
    public void theTitleIsLightOnTheSecureTitleBar() throws Exception {
        Intent open = createGroupWithBob();
        SecureMode.on();
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        TextView title = chat.findViewById(app.im.R.id.chat_title_name);
        // getCurrentTextColor gives the resolved color int, so it is compared with the resource
        // resolved through the activity.
        assertEquals(chat.getColor(app.im.R.color.sec_title_txt_color), title.getCurrentTextColor());
    }

    /** The next message bob gets that is of the kind; null when none comes. */
    private Message nextToBob(String kindProperty, String kind) throws InterruptedException {
        // Skips every message whose kindProperty is not kind, including any without that property
        // at all, because kind.equals(null) is false. A null from accounts.nextToBob ends the loop
        // and is returned; kind itself must not be null.
        Message got;
        do { // past the group's update notices
            got = accounts.nextToBob();
        } while (got != null && !kind.equals(MessageManager.getStringProperty(got, kindProperty)));
        return got;
    }

    /** Group texts go out only in the key's secure mode, which the user switches on by binding the key. */
    @Test
    public void aTextInTheGroupChatReachesTheOtherMemberInSecurityMode() throws Exception {
        // The controller is kept so the same chat can be paused and resumed later in the test.
        ActivityController<GroupChatActivity> controller = Robolectric.buildActivity(GroupChatActivity.class, createGroupWithBob()).setup();
        GroupChatActivity chat = controller.get();
        EditText input = chat.findViewById(app.im.R.id.chat_content);
        input.setText("hello group");
        View send = chat.findViewById(app.im.R.id.chat_normal_sendbtn);
        assertTrue(send.isShown());
        send.performClick();
        // Runs the main looper's pending work so that the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Without secure mode the send is refused with a toast, and the typed text stays in the
        // input.
        assertEquals(chat.getString(app.im.R.string.no_sec_mode_forbidden_send_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("hello group", input.getText().toString());

        // Pauses the chat and resumes it around the switch, as when the user leaves to bind the
        // key and comes back; the same send button then goes through.
        controller.pause();
        SecureMode.on();
        controller.resume(); // back in the chat
        send.performClick();
        // Texts carry the kind "text" under the im msgtype property, so the group's update notices
        // are skipped.
        Message got = nextToBob("message.prop.im.msgtype", "text");
        assertNotNull(got);
        assertEquals("hello group", got.getBody()); // bob reads it as written
        // A sent text empties the input.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void aFileSentInTheGroupChatIsStoredAndReachesTheOtherMemberWithItsKey() throws Exception {
        Intent open = createGroupWithBob();
        SecureMode.on();
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        byte[] content = "agenda of the group".getBytes(StandardCharsets.UTF_8);
        ChatFiles.pick(chat, "agenda.txt", content);

        // Files are looked for under the ctrl msgtype property, not the im one used for texts.
        Message got = nextToBob("message.prop.ctrl.msgtype", "file");
        assertNotNull(got);
        // The body loads as an Attachment; its key names the upload on the server, and the stored
        // bytes must equal what was picked.
        Attachment att = Attachment.loads(got.getBody());
        assertArrayEquals(content, server.server.files().file(att.getKey()));
        assertEquals("agenda.txt", att.getFilename());
        assertNull(att.getSrcUri()); // the sender's path stays the sender's
    }

    /** A file whose upload fails (the file store can't be reached) stays listed in the open group chat. */
    @Test
    public void aFileWhoseUploadFailsStaysListed() throws Exception {
        Intent open = createGroupWithBob();
        String room = open.getStringExtra("aim_group");
        // The file store is stopped after the group exists, so only the upload can fail.
        server.server.files().stop();
        SecureMode.on();
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        ChatFiles.pick(chat, "minutes.txt", "minutes".getBytes(StandardCharsets.UTF_8));
        // The isEmpty check comes first because last() indexes size minus one and would throw on
        // an empty list. The last message then has to reach status "error".
        assertTrue(AliceAndBob.waitFor(() -> !MessageManager.getInstance().getMessagesWith(room).isEmpty()
                && "error".equals(last(room).getStatus())));
        // Lets the chat's posted updates run before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // fileRow fails by itself when no row names the file; this assert also catches a row that
        // has no tappable content view.
        assertNotNull(fileRow(chat.findViewById(app.im.R.id.chat_message_list)));
    }

    @Test
    public void theReceiptsOfASentGroupTextListWhoHasNotReadIt() throws Exception {
        Intent open = createGroupWithBob();
        String room = open.getStringExtra("aim_group");
        SecureMode.on();
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        ((EditText) chat.findViewById(app.im.R.id.chat_content)).setText("did you read this");
        chat.findViewById(app.im.R.id.chat_normal_sendbtn).performClick();
        assertTrue(AliceAndBob.waitFor(() -> !MessageManager.getInstance().getMessagesWith(room).isEmpty()
                && "did you read this".equals(last(room).getContent())));

        // as the chat does when the message's receipt mark is tapped
        Intent intent = new Intent(chat, GroupReceiptDetailsActivity.class);
        // The receipts screen finds the message by its unique id, so the message is put into the
        // temporary store first.
        MessageManager.addOneMsgIntoTmp(last(room));
        intent.putExtra("message.im.key", last(room).getUniqueId());
        intent.putExtra("aim_group", room);
        GroupReceiptDetailsActivity receipts = Robolectric.buildActivity(GroupReceiptDetailsActivity.class, intent).setup().get();
        GridView unread = receipts.findViewById(app.im.R.id.unread_msg_grid);
        GridView read = receipts.findViewById(app.im.R.id.read_msg_grid);
        // Bob has not read it: exactly one unread tile, his, and no read ones, so alice as the
        // sender is in neither grid.
        assertTrue(AliceAndBob.waitFor(() -> unread.getAdapter() != null && unread.getAdapter().getCount() == 1));
        assertEquals("bob", ((GroupUser) unread.getAdapter().getItem(0)).getName());
        assertEquals(0, read.getAdapter().getCount());
    }

    /** The members' vote switch, turned on in the group's info, adds Vote to the open chat's add panel. */
    @Test
    public void theMembersVoteSwitchAddsVoteToTheOpenChatsAddPanel() throws Exception {
        Intent open = createGroupWithBob();
        SecureMode.on();
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        Reach.tap(chat.findViewById(app.im.R.id.chat_title_more));
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        // The switch is flipped on the info screen while the chat stays alive, so the open chat
        // has to pick up the change without being rebuilt.
        Reach.tap(info.findViewById(app.im.R.id.tb_allow_members_vote));
        Reach.tap(chat.findViewById(app.im.R.id.chat_add_more_btn));
        RecyclerView tools = chat.findViewById(app.im.R.id.ll_add_operation);
        List<String> offered = new ArrayList<>();
        // On each check Reach.frame runs first, then the labels are gathered afresh, cleared
        // beforehand so that rows from an earlier check do not linger.
        assertTrue(AliceAndBob.waitFor(() -> {
            Reach.frame();
            offered.clear();
            for (int i = 0; i < tools.getChildCount(); i++) {
                offered.add(((TextView) tools.getChildAt(i).findViewById(app.im.R.id.tv_chat_op)).getText().toString());
            }
            return offered.contains("Vote");
        }));
    }

    /** A card of the group, shared from its info into its chat, names the group and opens its preview. */
    @Test
    public void aSharedGroupCardNamesTheGroupAndOpensItsPreview() throws Exception {
        Intent open = createGroupWithBob();
        String room = open.getStringExtra("aim_group");
        SecureMode.on(); // the picker lists chats in the key's security mode
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        Reach.tap(chat.findViewById(app.im.R.id.chat_title_more));
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        Reach.tap(info.findViewById(app.im.R.id.share_group_card));
        RecentChatListActivity picker = Robolectric.buildActivity(RecentChatListActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        ListView chats = picker.findViewById(app.im.R.id.recent_chat_list);
        // The picker must list exactly one chat, the group's own, which is row 0.
        assertTrue(AliceAndBob.waitFor(() -> chats.getAdapter() != null && chats.getAdapter().getCount() == 1));
        Reach.tapRow(chats, 0);
        // Confirms the share in the dialog that the pick opens.
        ShadowDialog.getLatestDialog().findViewById(app.im.R.id.akey_dialog_positive).performClick();
        RecyclerView list = chat.findViewById(app.im.R.id.chat_message_list);
        String name = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room)).getNickName();
        // The card's row reads "[Contact card] " followed by the group's nickname.
        assertTrue(AliceAndBob.waitFor(() -> shown(list).contains("[Contact card] " + name)));

        rows(list).get(rows(list).size() - 1).findViewById(app.im.R.id.views_chat_content).performClick(); // the card, the last row
        Intent[] preview = new Intent[1]; // the key's screens that SecureMode left open may start theirs too
        assertTrue(AliceAndBob.waitFor(() -> {
            // Drains every intent started so far on each check, keeps the preview's and drops the
            // rest.
            for (Intent next; (next = shadowOf(chat).getNextStartedActivity()) != null; ) {
                if (GroupPreviewActivity.class.getName().equals(next.getComponent().getClassName())) preview[0] = next;
            }
            return preview[0] != null;
        }));
        // The preview is given the simple name, not the full room name that the chat was opened
        // with.
        assertEquals(GroupManager.getInstance().getSimpleNameByGroupname(room), preview[0].getStringExtra("aim_group"));
    }

    /** Bob, away while alice writes, logs in through the app, opens the group as the chat list does and taps alice's file. */
    @Test
    public void theOtherMemberSeesTheGroupsTextAndFileAndOpensTheFile() throws Exception {
        Intent open = createGroupWithBob();
        SecureMode.on();
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        accounts.bob.disconnect(); // bob is away: the server keeps what the group gets for him
        ((EditText) chat.findViewById(app.im.R.id.chat_content)).setText("hello bob");
        chat.findViewById(app.im.R.id.chat_normal_sendbtn).performClick();
        byte[] content = "minutes".getBytes(StandardCharsets.UTF_8);
        ChatFiles.pick(chat, "minutes.txt", content);
        // The room as the chat itself holds it, used to read bob's store later.
        String room = chat.getWith();
        // An offline stanza for bob that names the file shows the file message reached the server
        // while he was away.
        assertTrue(AliceAndBob.waitFor(() -> server.server.getOfflineStanzas("bob").stream().anyMatch(x -> x.contains("minutes.txt"))));
        // Alice's chat, secure mode and login are all closed before bob logs into the same app.
        chat.finish();
        SecureMode.off();
        accounts.logOut();
        try {
            // Waits until bob's store holds both of alice's messages, and binds his key before the
            // chat opens.
            RecyclerView list = openAsBob(room, () -> MessageManager.getInstance().getMessagesWith(room).size() == 2, true);
            assertTrue(shown(list).contains("hello bob"));
            fileRow(list).performClick(); // fetches it
            // A valid path on the attachment's srcUri marks the download as done, and the file's
            // bytes must equal what alice sent.
            assertTrue(AliceAndBob.waitFor(() -> FileUtil.checkPathValid(last(room).getAttachment().getSrcUri())));
            assertArrayEquals(content, Files.readAllBytes(new File(last(room).getAttachment().getSrcUri()).toPath()));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // past the double-tap guard
            fileRow(list).performClick(); // and opens it
            shadowOf(Looper.getMainLooper()).idle();
            Intent chooser;
            do { // past the main screen the login opened
                chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            } while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction()));
            Intent opened = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertTrue(String.valueOf(opened.getData()), opened.getData().toString().endsWith("minutes.txt"));
        } finally {
            // Bob is logged out even when the test fails.
            LoginHelper.logOut();
        }
    }

    /** The texts the rows of the chat's list show, each row bound as the list binds it. */
    private static List<String> shown(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Reads each row's text view, as bound by rows; rows without one were already left out.
        for (View row : rows(list)) texts.add(((TextView) row.findViewById(app.im.R.id.views_chat_text)).getText().toString());
        return texts;
    }

    /** The message rows of the chat's list, bound. */
    private static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            // A holder is built and bound for every position directly through the adapter, so rows
            // that are off screen are read too, whatever the RecyclerView has laid out.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(row, i);
            if (row.itemView.findViewById(app.im.R.id.views_chat_text) != null) rows.add(row.itemView);
        }
        return rows;
    }

    /** The part of the row of the file minutes.txt that takes a tap. */
    private static View fileRow(RecyclerView list) {
        // The first row whose text contains minutes.txt wins.
        for (View row : rows(list)) {
            if (((TextView) row.findViewById(app.im.R.id.views_chat_text)).getText().toString().contains("minutes.txt")) {
                return row.findViewById(app.im.R.id.views_chat_content);
            }
        }
        throw new AssertionError("no file row in " + shown(list));
    }

    /** Bob logs in through the app and, once it is ready (and his key is bound when secure), opens the group as the chat list does. */
    private static RecyclerView openAsBob(String room, BooleanSupplier ready, boolean secure) throws Exception {
        // Removes the sticky SyncCompleteEvent from an earlier login, so the wait below passes
        // only on this login's own sync.
        EventBus.getDefault().removeStickyEvent(SyncCompleteEvent.class);
        LoginHelper.logIn("bob");
        // Three things must hold together: the sync is done, bob's app knows the group, and the
        // caller's own condition is met.
        assertTrue(AliceAndBob.waitFor(() -> EventBus.getDefault().getStickyEvent(SyncCompleteEvent.class) != null
                && GroupManager.getInstance().getGroupBySimpleName(
                GroupManager.getInstance().getSimpleNameByGroupname(room)) != null && ready.getAsBoolean()));
        if (secure) SecureMode.on();
        // startChatActivity is given a plain Activity to start from, and the chat is then built
        // from the intent recorded on that activity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GardeRexUtils.startChatActivity(host, room, null, "group", null);
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The chat must not finish itself right after it opens.
        assertFalse(chat.isFinishing());
        return chat.findViewById(app.im.R.id.chat_message_list);
    }

    /** Bob's chats list names the group by its name, as the group chat's title does, not by its address. */
    @Test
    public void theChatsListNamesTheGroupByItsName() throws Exception {
        String room = createGroupWithBob().getStringExtra("aim_group");
        accounts.logOut();
        XMPPTCPConnection alice = null;
        try {
            EventBus.getDefault().removeStickyEvent(SyncCompleteEvent.class);
            // MainActivity is built from the intent that LoginHelper.logIn returns for bob.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("bob")).setup().get();
            assertTrue(AliceAndBob.waitFor(() -> EventBus.getDefault().getStickyEvent(SyncCompleteEvent.class) != null));
            // Alice writes over a raw XMPP connection, because the app is now logged in as bob.
            alice = LoginHelper.connect(server, "alice");
            Message text = new Message(JidCreate.entityBareFrom(room), Message.Type.groupchat);
            text.setBody("hello");
            // Sets the type property to the chat value before the stanza is sent.
            MessageManager.addProperty(text, "message.prop.type", "message.prop.type.chat");
            alice.sendStanza(text);
            ListView sessions = main.getSessionFragment().getView().findViewById(app.im.R.id.session_list);
            // Only the group's chat is listed, so row 0 is the group.
            assertTrue(AliceAndBob.waitFor(() -> sessions.getAdapter().getCount() == 1));
            String name = GroupManager.getInstance().getGroupBySimpleName(room).getNickName();
            assertFalse(name.isEmpty());
            // A null convertView makes the adapter build the first row fresh for reading.
            View row = sessions.getAdapter().getView(0, null, sessions);
            assertEquals(name, ((TextView) row.findViewById(app.im.R.id.views_recent_name)).getText().toString());
        } finally {
            if (alice != null) alice.disconnect();
            LoginHelper.logOut();
        }
    }

    /** Alice's chats list names the group by its new name once she renames it on its information page. */
    @Test
    public void theChatsListNamesTheGroupByTheNameItIsGiven() throws Exception {
        // The accounts' login is dropped, so alice can log in through the app and have a chats
        // list.
        accounts.logOut();
        try {
            EventBus.getDefault().removeStickyEvent(SyncCompleteEvent.class);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup().get();
            assertTrue(AliceAndBob.waitFor(() -> EventBus.getDefault().getStickyEvent(SyncCompleteEvent.class) != null));
            String room = createGroupWithBob().getStringExtra("aim_group");
            ListView sessions = main.getSessionFragment().getView().findViewById(app.im.R.id.session_list);
            assertTrue(AliceAndBob.waitFor(() -> { Reach.frame(); return sessions.getChildCount() == 1; }));
            // as the group chat's title opens the information page
            GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                    new Intent(main, GroupInfoActivity.class).putExtra("aim_group", room)).setup().get();
            Reach.tap(info.findViewById(app.im.R.id.group_nick_text));
            // Taken for a result, so its intent can be used later to route the editor's answer
            // back.
            ShadowActivity.IntentForResult started = shadowOf(info).getNextStartedActivityForResult();
            UserInfoModActivity editor = Robolectric.buildActivity(UserInfoModActivity.class, started.intent).setup().get();
            Reach.type(editor.findViewById(app.im.R.id.group_nickname_input), "Team");
            Reach.tap(editor.findViewById(app.im.R.id.group_nickname_cfm_btn));
            assertTrue(AliceAndBob.waitFor(editor::isFinishing));
            // The editor's result is handed to the info page by hand, because the two screens were
            // built separately.
            shadowOf(info).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            assertTrue(AliceAndBob.waitFor(() -> { Reach.frame(); return "Team".equals(
                    ((TextView) sessions.getChildAt(0).findViewById(app.im.R.id.views_recent_name)).getText().toString()); }));
        } finally {
            LoginHelper.logOut();
        }
    }

    /** With the group open on bob's side, a text alice writes there shows at once. */
    @Test
    public void aTextWrittenWhileTheOtherMemberHasTheGroupOpenShowsThere() throws Exception {
        String room = createGroupWithBob().getStringExtra("aim_group");
        accounts.logOut();
        XMPPTCPConnection alice = null;
        try {
            // Secure mode stays off here: only the arrival of the text on bob's open chat is
            // checked.
            RecyclerView list = openAsBob(room, () -> true, false);
            alice = LoginHelper.connect(server, "alice");
            Message text = new Message(JidCreate.entityBareFrom(room), Message.Type.groupchat);
            text.setBody("are you there");
            MessageManager.addProperty(text, "message.prop.type", "message.prop.type.chat");
            alice.sendStanza(text);
            assertTrue(AliceAndBob.waitFor(() -> shown(list).contains("are you there")));
        } finally {
            if (alice != null) alice.disconnect();
            LoginHelper.logOut();
        }
    }

    /**
     * The newest message kept for the room. With none, get(-1) throws, so callers test for
     * emptiness first.
     */
    private static ChatMessage last(String room) {
        List<ChatMessage> kept = MessageManager.getInstance().getMessagesWith(room);
        return kept.get(kept.size() - 1);
    }

    @Test
    public void theOwnerRemovesAMemberFromHisMessage() throws Exception {
        Intent open = createGroupWithBob();
        String room = open.getStringExtra("aim_group");
        String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(room);
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        // A text from bob, built by hand and given to the chat only through the long-click call.
        ChatMessage fromBob = new ChatMessage();
        fromBob.setUniqueId("from-bob");
        fromBob.setType("text");
        fromBob.setContent("hi all");
        fromBob.setFrom("bob@im.local");
        fromBob.setWith(room);
        fromBob.setDir("recv_message");
        // Calls the chat's long-click handler directly with the remove item, as the row's menu
        // would.
        chat.onLongClickMenuItem(fromBob, new MsgLongClickMenuItem(11, "remove"), chat.findViewById(app.im.R.id.chat_message_list));
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the removal in the dialog that the menu item opens.
        ShadowDialog.getLatestDialog().findViewById(app.im.R.id.akey_dialog_positive).performClick();
        assertTrue(AliceAndBob.waitFor(() -> {
            // Every check rereads the group from the server, so the membership in the temporary
            // group is the server's.
            GroupManager.getInstance().queryGroupInfoRx(simpleName).blockingFirst();
            return !GroupManager.getInstance().getOneGroupFromTempGroup(simpleName).isMember("bob");
        }));
    }
}
