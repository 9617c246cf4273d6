package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.sdk.manager.UserManager;
import ak.view.AKSwitchBtn;
import app.im.AliceAndBob;
import app.im.ServerRule;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The single chat's settings: the message notification switch is kept. */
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
    private AKSwitchBtn openPushSwitch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleChatSettingActivity.class);
        intent.putExtra("aim_user", "bob@im.local");
        SingleChatSettingActivity settings = Robolectric.buildActivity(SingleChatSettingActivity.class, intent).setup().get();
        return settings.findViewById(app.im.R.id.mRecvMessageSwitch);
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
}
