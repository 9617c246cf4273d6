/*
 * Robolectric tests of the owner's group settings. Before each test a fake server starts, the
 * accounts log in, and a group with bob is created and owned by alice. Each test opens a settings
 * screen with the group's name in the extra the screen reads, changes one setting, waits for the
 * local Group to change, then checks the server's copy through fromServer. The ban tests go
 * through longPressBobAndConfirm, which toggles bob's ban, and the last test logs bob in through
 * the app to see the ban take effect.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.sdk.manager.GroupManager;
import ak.im.utils.GardeRexUtils;
import ak.view.AKSwitchBtn;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.SecureMode;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import event.SyncCompleteEvent;

/** The group owner's settings screens, opened as the group's permission page opens them. */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingsTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;
    /**
     * The live group from the local store; tests poll its fields to see when a change has been
     * applied.
     */
    private Group group;

    @Before
    public void logInAndMakeAGroup() throws Exception {
        accounts = new AliceAndBob(server);
        String room = GroupManager.getInstance().createOneGroup(Collections.singletonList("bob"), "");
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
        // The room name is the failure message, so a missing group names the room that was
        // created.
        assertNotNull(room, group);
    }

    @After
    public void tearDown() {
        accounts.logOut();
    }

    /** The group as the server now gives it. */
    private Group fromServer() {
        // The query's first emission must be success. The group is then read from the temporary
        // group store, not the live one, so the check sees what the server returned.
        assertEquals("success", GroupManager.getInstance().queryGroupInfoRx(group.getSimpleName()).blockingFirst());
        return GroupManager.getInstance().getOneGroupFromTempGroup(group.getSimpleName());
    }

    /**
     * Puts the group's simple name under the given extra key and runs the activity through setup,
     * which creates, starts and resumes it.
     */
    private <T extends Activity> T open(Class<T> screen, String extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra(extra, group.getSimpleName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void theStorageDaysAreSaved() throws Exception {
        SetGroupStorageDayActivity screen = open(SetGroupStorageDayActivity.class, "group_info_storage_day_type");
        ((EditText) screen.findViewById(app.im.R.id.day_text)).setText("30");
        screen.findViewById(app.im.R.id.save_btn).performClick();
        // The save is asynchronous, so the test waits until the screen is finishing.
        assertTrue(AliceAndBob.waitFor(screen::isFinishing));
        // The typed text "30" must come back from the server as the stored day count 30.
        assertEquals(30, fromServer().getGroupMessageStoreDay());
    }

    @Test
    public void theSpeakingFrequencyIsSaved() throws Exception {
        SetSpeakFrequencyActivity screen = open(SetSpeakFrequencyActivity.class, "group_speak_frequency");
        // Tapping the option with id two must set the frequency value to 1 locally, and the
        // server's copy is checked for the same value.
        screen.findViewById(app.im.R.id.two).performClick();
        assertTrue(AliceAndBob.waitFor(() -> group.getSpeakFrenquency() == 1));
        assertEquals(1, fromServer().getSpeakFrenquency());
    }

    @Test
    public void onlyTheOwnerMaySpeakOnceTheSwitchIsTurnedOff() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupPermissionActivity.class);
        // Unlike the other screens, this one receives the group's full name and not its simple
        // name.
        intent.putExtra("aim_group", group.getName());
        GroupPermissionActivity screen = Robolectric.buildActivity(GroupPermissionActivity.class, intent).setup().get();
        AKSwitchBtn allSpeak = screen.findViewById(app.im.R.id.groupchat_msg_banned_toggle_btn);
        // The switch starts checked. One click must turn owner-only voice on, both locally and on
        // the server, and leave the switch unchecked.
        assertTrue(allSpeak.isChecked());
        allSpeak.performClick();
        assertTrue(AliceAndBob.waitFor(group::isOnlyOwnerVoice));
        assertTrue(fromServer().isOnlyOwnerVoice());
        assertFalse(allSpeak.isChecked());
    }

    /** The owner long-presses bob on the group's member list, as the group's page opens it, and confirms. */
    private void longPressBobAndConfirm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class);
        intent.putExtra("purpose", "display_whole_group_member");
        intent.putExtra("aim_group", group.getSimpleName());
        UserListActivity members = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        ListView list = members.findViewById(app.im.R.id.contacts_list);
        // Long-presses each adapter item that is the member bob; the assert fails if the long
        // press is not handled.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof GroupUser && "bob".equals(((GroupUser) item).getName())) {
                assertTrue(list.getAdapter().getView(i, null, list).performLongClick());
            }
        }
        // Idling the main looper lets the confirm dialog from the long press appear before it is
        // fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(app.im.R.id.akey_dialog_positive).performClick();
    }

    @Test
    public void theOwnerBansAMemberFromSpeakingAndLiftsIt() throws Exception {
        longPressBobAndConfirm();
        assertTrue(AliceAndBob.waitFor(() -> group.isMemberBanSpeak("bob")));
        assertTrue(fromServer().isMemberBanSpeak("bob"));
        // The same press and confirm on a banned member lifts the ban, so one helper serves both
        // directions.
        longPressBobAndConfirm();
        assertTrue(AliceAndBob.waitFor(() -> !group.isMemberBanSpeak("bob")));
        assertFalse(fromServer().isMemberBanSpeak("bob"));
    }

    /** Bob, banned, logs in through the app and writes in the group: nothing goes out, and the chat notes he is muted. */
    @Test
    public void aBannedMemberCannotSpeakInTheGroup() throws Exception {
        longPressBobAndConfirm();
        assertTrue(AliceAndBob.waitFor(() -> group.isMemberBanSpeak("bob")));
        // The helper's session ends before bob logs in; the finally block undoes the secure mode
        // and his login even if an assertion fails.
        accounts.logOut();
        try {
            // A sticky event left from the earlier login would satisfy the wait at once, so it is
            // removed first.
            EventBus.getDefault().removeStickyEvent(SyncCompleteEvent.class);
            LoginHelper.logIn("bob");
            assertTrue(AliceAndBob.waitFor(() -> EventBus.getDefault().getStickyEvent(SyncCompleteEvent.class) != null)); // the app is ready
            // The app must already see the ban once sync completes, before the chat opens.
            assertTrue(GroupManager.getInstance().isLimitedInBanMode(group.getSimpleName()));
            SecureMode.on();
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            GardeRexUtils.startChatActivity(host, group.getName(), null, "group", null);
            GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
            // the send bar gives way to the ban notice, so bob can send nothing
            TextView hint = chat.findViewById(app.im.R.id.tv_group_mode_hint);
            // The expected notice comes from the app's resources, so the check follows the current
            // wording.
            String muted = chat.getString(app.im.R.string.you_had_ban);
            assertTrue(AliceAndBob.waitFor(() -> hint.isShown() && muted.equals(hint.getText().toString())));
            assertFalse(chat.findViewById(app.im.R.id.chat_normal_sendbtn).isShown());
        } finally {
            SecureMode.off();
            LoginHelper.logOut();
        }
    }
}
