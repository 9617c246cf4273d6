/*
 * Checks MainActivity after alice logs in: its tabs, the Me page, the contacts list, the sessions
 * list, the more menu and the entries that open other screens. Before each test, alice and bob are
 * made friends, alice's nickname is set on the server, and the last sync event is cleared.
 * MainActivity is then built from the login intent and the main looper is drained. bobSays sends
 * messages as bob over a separate XMPP connection. morePopup reads the activity's private popup
 * field by reflection so that the menu's views can be tapped; teardown logs out and disconnects
 * bob's connection if one was opened.
 */
package ak.im.ui.activity;

import org.greenrobot.eventbus.EventBus;

import event.SyncCompleteEvent;

import app.im.AliceAndBob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import app.im.LoginHelper;
import app.im.R;
import app.im.Reach;
import app.im.ServerRule;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.jivesoftware.smack.ConnectionConfiguration;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import com.view.qrscan.ScanCamera;
import java.net.InetAddress;

/** The main screen after login: its tabs, the sessions list and the more menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private MainActivity main;
    private XMPPTCPConnection bob;

    @Before
    public void logIn() throws Exception {
        LoginHelper.makeFriends(server, "alice", "bob");
        server.server.garderex().setPublicField("alice", UserManager.FIELD_NICKNAME, "Alice");
        // Removing the sticky SyncCompleteEvent left by an earlier login means a later wait on
        // that event passes only once this login posts it again.
        EventBus.getDefault().removeStickyEvent(SyncCompleteEvent.class); // the last login's
        main = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup().get();
        // Draining the main looper runs work posted during setup before any test touches the tabs
        // and fragments.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        LoginHelper.logOut();
        if (bob != null) bob.disconnect();
    }

    private void bobSays(String text) throws Exception {
        // The connection is opened and logged in on the first call only and then reused, so every
        // message in a test comes from one session.
        if (bob == null) {
            // Bob connects straight to the rule's port over loopback, with security disabled and
            // the rule's shared password, outside the app under test.
            bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(server.server.getDomain()).setHostAddress(InetAddress.getLoopbackAddress())
                    .setPort(server.server.getPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                    .setUsernameAndPassword("bob", ServerRule.PASSWORD).setResource("phone").build());
            bob.connect();
            bob.login();
        }
        // Each stanza is a chat message of type "text" addressed to alice on the server's domain.
        bob.sendStanza(LoginHelper.chatMessage("alice@" + server.server.getDomain(), "text", text));
    }

    private PopupWindow morePopup() throws ReflectiveOperationException {
        // The popup is a private field reached by reflection, so renaming morePopup breaks these
        // tests when they run rather than when they compile.
        Field f = MainActivity.class.getDeclaredField("morePopup");
        f.setAccessible(true);
        return (PopupWindow) f.get(main);
    }

    private ListView sessions() {
        return main.getSessionFragment().getView().findViewById(R.id.session_list);
    }

    /**
     * Collects the text of every TextView under a view, depth first, each ending in ";". A
     * contains check on "Quit;" therefore does not match a longer text that only begins with it,
     * such as "Quit now;".
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + ";";
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /**
     * Casts the view found by id to TextView, so an id that belongs to a view of another kind
     * throws ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theTabsShowTheUsersOwnData() throws Exception {
        // No restart notice covers the screen after login.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The quit hint only makes the test fail if the latest dialog is still showing and
        // contains it; an absent or dismissed dialog passes.
        assertFalse(dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.quit_hint) + ";"));
        TextView title = main.findViewById(R.id.tv_main_title);
        main.findViewById(R.id.tab_mine_layout).performClick();
        assertEquals(main.getString(R.string.text_slide_menu_my), title.getText().toString());
        User me = UserManager.getInstance().getUserMe();
        assertEquals("alice", me.getName());
        View mine = main.getMineFragment().getView();
        // The nickname alice keeps on the server.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_my_nick).getVisibility());
        assertEquals("Alice", text(mine, R.id.tv_my_nick));
        main.findViewById(R.id.tab_contacts_layout).performClick();
        assertEquals(main.getString(R.string.navi_contacts), title.getText().toString());
        // The contacts list is built from the friends the SDK synced from the server.
        ExpandableListView list = main.getContactFragment().getView().findViewById(R.id.contacts_list);
        assertTrue(AliceAndBob.waitFor(() -> list.getExpandableListAdapter() != null));
        // One contact is expected, namely bob, whom makeFriends added in the setup.
        assertEquals(1, UserManager.getInstance().getContactCount());
        // Its last section, the contacts, counts bob.
        View contacts = list.getExpandableListAdapter().getGroupView(2, false, null, list);
        // The header text must start with the contacts label followed by " (1", which is the count
        // of one contact.
        assertTrue(text(contacts, R.id.text).startsWith(main.getString(R.string.contacts_linkman) + " (1"));
    }

    /** The contacts section lists each contact as a row of its own; tapping bob's opens his profile. */
    @Test
    public void theContactsSectionListsBobAndOpensHisProfile() throws Exception {
        Reach.tap(main.findViewById(R.id.tab_contacts_layout));
        ExpandableListView list = main.getContactFragment().getView().findViewById(R.id.contacts_list);
        assertTrue(AliceAndBob.waitFor(() -> list.getExpandableListAdapter() != null));
        // The flat position is needed because the list counts its rows across group headers and
        // children together, not by group index.
        int section = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2));
        Reach.tapRow(list, section);
        assertTrue(list.isGroupExpanded(2));
        // Selecting the row below the header scrolls it into view, and the frame lays it out so
        // that getChildAt can reach it.
        list.setSelection(section + 1);
        Reach.frame();
        // The section's child row is itself a ListView; its index among the visible children is
        // the flat position minus the first visible position.
        ListView contacts = (ListView) list.getChildAt(section + 1 - list.getFirstVisiblePosition());
        // Each row's User is held in a BaseNode's mObj; bob stays at -1, and the next assertion
        // fails, if no row holds him.
        int bob = -1;
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            Object user = ((ak.im.module.BaseNode) contacts.getAdapter().getItem(i)).mObj;
            if (user instanceof User && "bob".equals(((User) user).getName())) bob = i;
        }
        assertTrue(bob >= 0);
        Reach.tapRow(contacts, bob);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob@" + server.server.getDomain(), profile.getStringExtra("aim_user"));
    }

    /** A nickname changed on the profile that the Me page opens shows on the Me page. */
    @Test
    public void aNicknameChangedOnTheProfileShowsOnTheMePage() throws Exception {
        // Waiting for this login's sync event, which logIn cleared, makes sure the account is
        // loaded before the profile is edited.
        assertTrue(AliceAndBob.waitFor(() -> EventBus.getDefault().getStickyEvent(SyncCompleteEvent.class) != null)); // the app has loaded the account
        Reach.tap(main.findViewById(R.id.tab_mine_layout));
        View mine = main.getMineFragment().getView();
        Reach.tap(mine.findViewById(R.id.iv_modify));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Reach.tap(profile.findViewById(R.id.tv_nickname));
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        ModifyUserInfoActivity edit = Robolectric.buildActivity(ModifyUserInfoActivity.class, started.intent).setup().get();
        ((EditText) edit.findViewById(R.id.edit_btn)).setText("Alice Liddell");
        Reach.tap(edit.findViewById(R.id.confirm_btn));
        assertTrue(AliceAndBob.waitFor(edit::isFinishing));
        // The edit screen's result code and intent are passed to the profile with receiveResult,
        // which is how the profile receives the new name in this test.
        shadowOf(profile).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The change is checked twice: first in the server's nickname field, then on the Me page
        // view that was taken before the edit.
        assertTrue(AliceAndBob.waitFor(() -> "Alice Liddell".equals(server.server.garderex().publicField("alice", UserManager.FIELD_NICKNAME))));
        assertTrue(AliceAndBob.waitFor(() -> "Alice Liddell".equals(text(mine, R.id.tv_my_nick))));
    }

    @Test
    public void aNewMessageMovesItsSessionToTheTopWithItsUnreadCount() throws Exception {
        bobSays("hello");
        bobSays("are you there");
        // Two messages from bob should give one session and a badge of "2"; the wait covers the
        // time the messages take to be delivered.
        assertTrue(AliceAndBob.waitFor(() -> sessions().getAdapter().getCount() == 1
                && ((TextView) main.findViewById(R.id.message_paopao_txt)).getText().toString().equals("2")));
        ListView list = sessions();
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the nickname bob has on the server, since alice gave him no name of her
        // own.
        assertEquals("Bob", text(row, R.id.views_recent_name)); // his nickname (alice named him nothing), as his chat's title shows
        assertEquals("2", text(row, R.id.views_recent_unread));
        assertEquals(View.VISIBLE, main.findViewById(R.id.message_paopao_txt).getVisibility());
    }

    @Test
    public void tappingASessionOpensItsChat() throws Exception {
        bobSays("hello");
        assertTrue(AliceAndBob.waitFor(() -> sessions().getAdapter().getCount() == 1));
        ListView list = sessions();
        // performItemClick with a row view taken straight from the adapter fires the list's item
        // listener without laying the list out.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob@" + server.server.getDomain(), chat.getStringExtra("aim_user"));
    }

    @Test
    public void theMoreMenuOpensItsScreens() throws Exception {
        Reach.tap(main.findViewById(R.id.more_btn));
        View popup = morePopup().getContentView();
        assertTrue(morePopup().isShowing());
        // Each tap starts one screen and getNextStartedActivity consumes it, so the check after
        // the second tap sees only the group chat's intent.
        Reach.tap(popup.findViewById(R.id.add_friend));
        assertEquals(AddUserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Reach.tap(popup.findViewById(R.id.group_chat));
        Intent group = shadowOf(main).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("create_group", group.getStringExtra("purpose"));
    }

    @Test
    public void theMoreMenusScanOpensTheLinkOfTheCodeRead() throws Exception {
        // Camera permission is granted before the scan entry is tapped, so the scanner activity is
        // built with camera access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA"); // the user allowed the camera
        main.findViewById(R.id.more_btn).performClick();
        morePopup().getContentView().findViewById(R.id.scan).performClick();
        QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The scanned code is the link text, and the scanner is expected to open WebViewActivity
        // with that same link under "url".
        assertTrue(ScanCamera.scan("https://example.org/join"));
        Intent page = shadowOf(scanner).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.org/join", page.getStringExtra("url"));
    }

    @Test
    public void theMinePageEntriesOpenTheirScreens() throws Exception {
        main.findViewById(R.id.tab_mine_layout).performClick();
        View mine = main.getMineFragment().getView();
        // Each pair holds a view id name and the class that a tap on that view must start. Ids are
        // resolved by name at runtime, so an unknown name gets 0 from getIdentifier.
        String[][] entries = {
                {"ll_start_settings", ak.im.ui.activity.settings.SettingsActivity.class.getName()},
                {"iv_modify", ProfileActivity.class.getName()},
                {"ll_head", ProfileActivity.class.getName()},
                {"user_device_layout", app.im.NewManageOnlineDeviceActivity.class.getName()},
        };
        for (String[] entry : entries) {
            mine.findViewById(main.getResources().getIdentifier(entry[0], "id", main.getPackageName())).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            // The id name is the assertion message, so a failure names the entry that opened the
            // wrong screen.
            assertEquals(entry[0], entry[1], next.getComponent().getClassName());
        }
    }

    @Test
    public void theBuyEnterpriseEntryOpensItsWebPage() throws Exception {
        Reach.tap(main.findViewById(R.id.more_btn));
        Reach.tap(morePopup().getContentView().findViewById(R.id.ll_buy_enterprise));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://buy.vendor-shop.example/app/top", web.getStringExtra("url"));
    }

    /** The video call entry shows only when the server offers multi-party video; it picks whom to call. */
    @Test
    public void theVideoCallEntryFollowsTheServersVideoSetting() throws Exception {
        main.findViewById(R.id.more_btn).performClick();
        // Without the server's video setting, the entry is hidden. The test then logs out, turns
        // the setting on and logs in again with a new MainActivity.
        assertEquals(View.GONE, morePopup().getContentView().findViewById(R.id.video_call).getVisibility());
        LoginHelper.logOut();
        server.server.garderex().setSetting("video_mcu", "true");
        main = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup().get();
        main.findViewById(R.id.more_btn).performClick();
        View videoCall = morePopup().getContentView().findViewById(R.id.video_call);
        assertEquals(View.VISIBLE, videoCall.getVisibility());
        videoCall.performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("voip_call", pick.getStringExtra("purpose"));
        // The pick screen is started with purpose "voip_call" and with is_video set to true.
        assertTrue(pick.getBooleanExtra("is_video", false));
    }

    /** With the server's channels and bots on, the contacts page's rows for them open their lists. */
    @Test
    public void theContactsPageOpensTheChannelsAndTheBots() throws Exception {
        // The channel and bot settings are changed while logged out, and a fresh login then builds
        // the contacts page with them on.
        LoginHelper.logOut();
        server.server.garderex().setSetting("channel", "true");
        server.server.garderex().setSetting("bot", "true");
        main = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup().get();
        Reach.tap(main.findViewById(R.id.tab_contacts_layout));
        View contacts = main.getContactFragment().getView();
        ExpandableListView list = contacts.findViewById(R.id.contacts_list);
        // Waiting for the adapter makes sure the contacts page has loaded before its channel and
        // bot rows are tapped.
        assertTrue(AliceAndBob.waitFor(() -> list.getExpandableListAdapter() != null));
        Reach.tap(contacts.findViewById(R.id.rl_channel));
        assertEquals(ChannelListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Reach.tap(contacts.findViewById(R.id.rl_bot));
        assertEquals(BotListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
