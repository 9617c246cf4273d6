/*
 * Checks the group information page. Before each test, alice and bob are set up through
 * AliceAndBob, a group with bob is created through GroupManager and kept in the group field, and
 * openInfo opens the page by that group's full name. Each test taps the page or a screen it
 * starts, and builds the next screen from the intent recorded on the screen before it. Screens
 * started for a result get their answer handed back by hand. Changes are then checked against
 * GroupManager, against a fresh read from the server, or against the test server's state. tearDown
 * turns secure mode off and logs alice out after every test.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.MessageManager;
import ak.view.AKSwitchBtn;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.Reach;
import app.im.SecureMode;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The group's information page, opened from the group chat's title. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;
    private Group group;

    @Before
    public void logInAndMakeAGroup() throws Exception {
        accounts = new AliceAndBob(server);
        // createOneGroup returns the room name, and the group is looked up by its simple name; the
        // room is given as the assert's message if the lookup fails.
        String room = GroupManager.getInstance().createOneGroup(Collections.singletonList("bob"), "");
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
        assertNotNull(room, group);
    }

    @After
    public void tearDown() {
        SecureMode.off();
        accounts.logOut();
    }

    private GroupInfoActivity openInfo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class);
        // The page is given the group's full name under aim_group.
        intent.putExtra("aim_group", group.getName());
        return Robolectric.buildActivity(GroupInfoActivity.class, intent).setup().get();
    }

    /** Runs the screen that the page started for a result and hands its result back. */
    private <T extends Activity> T runForResult(Activity page, Class<T> screen) {
        // Takes the start recorded for a result and checks that it is the expected screen before
        // building that screen. Handing the result back is left to the caller.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** The owner sees the members' tiles (bob's and the invite tile among them) and renames the group. */
    @Test
    public void theOwnerSeesTheMembersAndRenamesTheGroup() throws Exception {
        GroupInfoActivity info = openInfo();
        GridView members = info.findViewById(app.im.R.id.group_element_grid);
        assertTrue(AliceAndBob.waitFor(() -> members.getChildCount() == 3)); // alice, bob and the invite tile
        for (int i = 0; i < members.getChildCount(); i++) Reach.shown(members.getChildAt(i));
        assertEquals("bob", ((GroupUser) members.getItemAtPosition(1)).getName());
        Reach.tap(info.findViewById(app.im.R.id.group_nick_text));
        // Peeked before runForResult takes it, so its intent is still at hand to route the
        // editor's result back to the page.
        ShadowActivity.IntentForResult started = shadowOf(info).peekNextStartedActivityForResult();
        UserInfoModActivity editor = runForResult(info, UserInfoModActivity.class);
        Reach.type(editor.findViewById(app.im.R.id.group_nickname_input), "Team");
        Reach.tap(editor.findViewById(app.im.R.id.group_nickname_cfm_btn));
        assertTrue(AliceAndBob.waitFor(editor::isFinishing));
        shadowOf(info).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // First the group object in memory must carry the new name; then a fresh read from the
        // server must agree.
        assertTrue(AliceAndBob.waitFor(() -> "Team".equals(group.getNickName())));
        assertEquals("Team", GroupManager.getInstance().queryGroupInfoRx(group.getSimpleName()).map(r ->
                GroupManager.getInstance().getOneGroupFromTempGroup(group.getSimpleName()).getNickName()).blockingFirst());
    }

    @Test
    public void theGroupsQrCodeShowsTheGroup() {
        GroupInfoActivity info = openInfo();
        info.findViewById(app.im.R.id.qr_code).performClick();
        Intent next = shadowOf(info).getNextStartedActivity();
        // The QR screen is given the group's simple name under "name".
        assertEquals(group.getSimpleName(), next.getStringExtra("name"));
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, next).setup().get();
        assertEquals(String.valueOf(group.getNickName()),
                ((android.widget.TextView) qr.findViewById(app.im.R.id.nick_name_txt)).getText().toString());
    }

    @Test
    public void aContactIsAddedToTheGroup() throws Exception {
        // Bob has to be alice's contact for the picker to list him.
        accounts.befriend();
        // A second group with no one invited, so bob's later membership can only come from the
        // picker.
        String room = GroupManager.getInstance().createOneGroup(Collections.emptyList(), "");
        Group alone = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
        assertFalse(alone.isMember("bob"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class);
        intent.putExtra("purpose", "add_group_member");
        intent.putExtra("aim_group", alone.getSimpleName());
        intent.putExtra("radioMode", false);
        UserListActivity picker = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        ListView list = picker.findViewById(app.im.R.id.contacts_list);
        ListAdapter adapter = list.getAdapter();
        int bob = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof User && "bob".equals(((User) item).getName())) bob = i;
        }
        assertTrue(bob >= 0);
        // Clicks bob's row with a freshly built view, as a tap on the row would.
        list.performItemClick(adapter.getView(bob, null, list), bob, 0);
        picker.findViewById(app.im.R.id.confirm_btn).performClick();
        // Bob must first appear in the local group, and then, after a reread from the server, in
        // its temporary copy.
        assertTrue(AliceAndBob.waitFor(() -> GroupManager.getInstance().getGroupBySimpleName(alone.getSimpleName()).isMember("bob")));
        GroupManager.getInstance().queryGroupInfoRx(alone.getSimpleName()).blockingFirst();
        assertTrue(GroupManager.getInstance().getOneGroupFromTempGroup(alone.getSimpleName()).isMember("bob"));
    }

    @Test
    public void theOwnerCopiesTheGroupFromItsMembers() throws Exception {
        // the login's sync loads the roles: a member may create groups
        assertEquals(0, RoleManager.getInstance().syncRoles());
        GroupInfoActivity info = openInfo();
        info.findViewById(app.im.R.id.copy_group).performClick();
        // Copying is confirmed in a dialog before the picker opens.
        ShadowDialog.getLatestDialog().findViewById(app.im.R.id.akey_dialog_positive).performClick();
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), pick.getComponent().getClassName());
        UserListActivity picker = Robolectric.buildActivity(UserListActivity.class, pick).setup().get();
        ListView list = picker.findViewById(app.im.R.id.contacts_list);
        // bob is not alice's contact: the picker lists the group's members, less alice
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("bob", ((GroupUser) list.getAdapter().getItem(0)).getName());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        picker.findViewById(app.im.R.id.confirm_btn).performClick();
        assertTrue(AliceAndBob.waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null));
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        Group copy = GroupManager.getInstance().getGroupBySimpleName(
                GroupManager.getInstance().getSimpleNameByGroupname(chat.getStringExtra("aim_group")));
        // The copy is a new group with its own name, and bob is a member of it.
        assertFalse(group.getName().equals(copy.getName()));
        assertTrue(copy.isMember("bob"));
    }

    /** The owner deletes all the group's messages: a picture she sent from the phone's gallery stays there. */
    @Test
    public void deletingAllMessagesKeepsTheGalleryPictureSent() throws Exception {
        SecureMode.on(); // the chat shows its list and input only in the key's security mode
        File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        gallery.mkdirs();
        File picture = new File(gallery, "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40 by 30 PNG is written to the public pictures folder as the picture to send.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GroupInfoActivity info = openInfo();
        Reach.tap(info.findViewById(app.im.R.id.group_chat_btn));
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        // The image button starts the picker for a result.
        Reach.tap(chat.findViewById(app.im.R.id.image_sml_btn));
        ArrayList<String> picked = new ArrayList<>(Collections.singletonList(picture.getPath()));
        // The picker's answer is handed back by hand: RESULT_OK with the picture's path in the
        // imageUrl list.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("imageUrl", picked));
        // The picture is sent as the group's one message.
        assertTrue(AliceAndBob.waitFor(() -> MessageManager.getInstance().getMessagesWith(group.getName()).size() == 1));
        GroupInfoActivity again = openInfo();
        Reach.tap(again.findViewById(app.im.R.id.destroy_group_all_messages));
        ShadowDialog.getLatestDialog().findViewById(app.im.R.id.akey_dialog_positive).performClick();
        // Once all messages are deleted, the chat has none left, yet the original file in the
        // gallery must still exist.
        assertTrue(AliceAndBob.waitFor(() -> MessageManager.getInstance().getMessagesWith(group.getName()).isEmpty()));
        assertTrue(picture.isFile());
    }

    /**
     * Bob and carol write in the group while alice is away; alice watches bob, taps "Special
     * attention" and, in the list of the watched members, their messages.
     */
    @Test
    public void theSpecialAttentionListOpensOnlyTheWatchedMembersMessages() throws Exception {
        server.server.addAccount("carol", ServerRule.PASSWORD);
        String room = GroupManager.getInstance().createOneGroup(Arrays.asList("bob", "carol"), "");
        // Alice logs out, so the server keeps the members' texts for her offline.
        accounts.logOut();
        for (String member : new String[]{"bob", "carol"}) {
            XMPPTCPConnection c = LoginHelper.connect(server, member);
            Message text = new Message(JidCreate.entityBareFrom(room), Message.Type.groupchat);
            text.setBody("from " + member);
            MessageManager.addProperty(text, "message.prop.type", "message.prop.type.chat");
            c.sendStanza(text);
            // Each member's text has to be stored for alice before that member disconnects and the
            // next one writes.
            assertTrue(AliceAndBob.waitFor(() -> server.server.getOfflineStanzas("alice").stream().anyMatch(x -> x.contains("from " + member))));
            c.disconnect();
        }
        try {
            LoginHelper.logIn("alice");
            // Waits for at least the two texts to reach alice's store after her login.
            assertTrue(AliceAndBob.waitFor(() -> MessageManager.getInstance().getMessagesWith(room).size() >= 2));
            // The group is looked up again after the new login.
            group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
            GroupManager.getInstance().addGroupMemebrIntoSpecialAttentionList(group, "bob", "group_info"); // as the member's menu does
            assertTrue(AliceAndBob.waitFor(() -> group.isMemberInAttentionList("bob")));
            GroupInfoActivity info = openInfo();
            info.findViewById(app.im.R.id.tv_special_att).performClick();
            NewGroupMemberListActivity watched = Robolectric.buildActivity(NewGroupMemberListActivity.class,
                    shadowOf(info).getNextStartedActivity()).setup().get();
            RecyclerView rows = watched.findViewById(app.im.R.id.recycle_view);
            // Only bob is watched, so the list has one row.
            assertTrue(AliceAndBob.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1));
            watched.findViewById(app.im.R.id.to_message).performClick();
            GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, shadowOf(watched).getNextStartedActivity()).setup().get();
            RecyclerView list = chat.findViewById(app.im.R.id.chat_message_list);
            // The chat opened from that list shows bob's text alone, and carol's is left out.
            assertTrue(AliceAndBob.waitFor(() -> shown(list).equals(Collections.singletonList("from bob"))));
        } finally {
            LoginHelper.logOut();
        }
    }

    /** Turning the group's notifications switch on stores "open" for the group on the server. */
    @Test
    public void theNotificationSwitchChangesThePushStatusOnTheServer() throws Exception {
        GroupInfoActivity info = openInfo();
        AKSwitchBtn push = info.findViewById(app.im.R.id.groupchat_msg_push_toggle_btn);
        // Notifications start switched off, and the tap turns them on.
        assertFalse(push.isChecked());
        Reach.tap(push);
        assertTrue(push.isChecked());
        // The server stores "open" under alice and the group's full name.
        assertTrue(AliceAndBob.waitFor(() -> "open".equals(server.server.appIq().pushStatusOf("alice", group.getName()))));
    }

    /** Alice watches dave, carol and bob in that order; the special-attention list shows them A to Z. */
    @Test
    public void theSpecialAttentionListIsSortedByName() throws Exception {
        server.server.addAccount("carol", ServerRule.PASSWORD);
        server.server.addAccount("dave", ServerRule.PASSWORD);
        String room = GroupManager.getInstance().createOneGroup(Arrays.asList("bob", "carol", "dave"), "");
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
        // Members are watched in reverse order, dave, carol, bob, so a list kept in that order
        // would fail the check.
        for (String member : new String[]{"dave", "carol", "bob"}) {
            GroupManager.getInstance().addGroupMemebrIntoSpecialAttentionList(group, member, "group_info"); // as the member's menu does
            assertTrue(AliceAndBob.waitFor(() -> group.isMemberInAttentionList(member)));
        }
        GroupInfoActivity info = openInfo();
        Reach.tap(info.findViewById(app.im.R.id.tv_special_att));
        NewGroupMemberListActivity watched = Robolectric.buildActivity(NewGroupMemberListActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        RecyclerView rows = watched.findViewById(app.im.R.id.recycle_view);
        assertTrue(AliceAndBob.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3));
        List<String> names = new ArrayList<>(); // the member each row shows (its tag), as the list binds it
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = rows.getAdapter().createViewHolder(rows, rows.getAdapter().getItemViewType(i));
            rows.getAdapter().bindViewHolder(row, i);
            // Each bound row's tag holds the GroupUser it shows.
            names.add(((GroupUser) row.itemView.getTag()).getName());
        }
        assertEquals(Arrays.asList("bob", "carol", "dave"), names);
    }

    /** The texts of the chat list's message rows, each bound as the list binds it. */
    private static List<String> shown(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Every position is bound through the adapter, and rows without a text view, such as
        // non-message rows, are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(row, i);
            TextView text = row.itemView.findViewById(app.im.R.id.views_chat_text);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }
}
