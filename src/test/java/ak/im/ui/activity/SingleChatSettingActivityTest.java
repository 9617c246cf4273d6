package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import ak.view.AKSwitchBtn;
import app.im.AliceAndBob;
import app.im.Reach;
import app.im.ServerRule;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The single chat's settings: the message notification switch is kept; the role allows deleting the friend. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatSettingActivityTest {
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
        accounts.logOut();
    }

    /** Opens the settings as the chat's title button does. */
    private SingleChatSettingActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleChatSettingActivity.class);
        intent.putExtra("aim_user", "bob@im.local");
        return Robolectric.buildActivity(SingleChatSettingActivity.class, intent).setup().get();
    }

    private AKSwitchBtn openPushSwitch() {
        return open().findViewById(app.im.R.id.mRecvMessageSwitch);
    }

    @Test
    public void theNotificationSwitchIsKept() throws Exception {
        AKSwitchBtn push = openPushSwitch();
        boolean before = push.isChecked();
        push.performClick();
        assertEquals(!before, push.isChecked());
        assertTrue(AliceAndBob.waitFor(() -> UserManager.getInstance().getUserIncontacters("bob").getPushStatus() != before));
        assertEquals(!before, openPushSwitch().isChecked());
    }

    /** The role the server gives alice lets her delete a friend: the entry shows and removes bob. */
    @Test
    public void theRoleLetsTheFriendBeDeleted() throws Exception {
        assertEquals(0, RoleManager.getInstance().syncRoles()); // the login's sync loads the roles
        View delete = open().findViewById(app.im.R.id.btnDeleteFriend);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(app.im.R.id.akey_dialog_positive).performClick();
        assertTrue(AliceAndBob.waitFor(() -> server.server.getRoster("alice").stream().noneMatch(i -> i.jid.startsWith("bob@"))));
    }

    /** The screenshot penalty is offered only while the server forbids screenshots; then bob gets it. */
    @Test
    public void theScreenshotPenaltyShowsWhileTheServerForbidsScreenshots() throws Exception {
        assertFalse(open().findViewById(app.im.R.id.mScreenShotPunishSwitch).isShown());
        server.server.garderex().setSetting("server_version", "2.0"); // a server that has the penalty
        server.server.garderex().setSetting("screenshot", "false");
        assertEquals(0, AppConfigManager.getInstance().loadServerConfig()); // as the login's sync does
        AKSwitchBtn punish = open().findViewById(app.im.R.id.mScreenShotPunishSwitch);
        boolean before = punish.isChecked();
        Reach.tap(punish);
        assertTrue(AliceAndBob.waitFor(() -> punish.isChecked() != before));
    }
}
