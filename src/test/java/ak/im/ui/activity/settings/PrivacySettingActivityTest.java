/*
 * Checks privacy switches against the server's copy of alice's private settings. Before each test,
 * alice is logged in directly through XMPPConnectionManager and the username is set; the
 * connection is reset after each test. A switch is flipped on a fresh PrivacySettingActivity, and
 * onServer is polled until the server value changes. A second fresh screen then shows that the
 * device kept the new value.
 */
package ak.im.ui.activity.settings;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.view.AKSwitchBtn;
import app.im.R;
import app.im.ServerRule;
import app.im.Reach;

import android.content.Intent;
import android.os.Looper;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** A privacy switch is kept on the device and its new value reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void logIn() {
        assertTrue(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
        AppConfigManager.getInstance().setUsername("alice");
    }

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
    }

    /**
     * Builds a new screen on each call, so a checked state read from it comes from stored values,
     * not from an earlier screen's view.
     */
    private static PrivacySettingActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacySettingActivity.class);
        return Robolectric.buildActivity(PrivacySettingActivity.class, intent).setup().get();
    }


    /**
     * Refreshes the private settings from the server first; a non-zero return fails the test
     * before any local value is read.
     */
    private static String onServer(String key) {
        assertEquals(0, UserManager.getInstance().refreshPrivateSettings());
        return UserManager.getInstance().getPrivateSetting(key);
    }

    /** Settings -> Privacy -> sleep lock opens the sleep time, off while the server keeps none. */
    @Test
    public void theSleepLockRowOpensTheSleepTime() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Reach.tap(settings.findViewById(app.im.R.id.settings_privacy));
        PrivacySettingActivity privacy = Robolectric.buildActivity(PrivacySettingActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        Reach.tap(privacy.findViewById(R.id.btn_user_work_lock));
        SwitchButton lock = privacy.findViewById(app.im.R.id.btn_time);
        Reach.frame();
        Reach.shown(lock);
        assertFalse(lock.isChecked());
    }

    @Test
    public void turningOffTheBurnReceiptsIsKeptAndSent() throws InterruptedException {
        AKSwitchBtn receipts = open().findViewById(R.id.read_burn_msg_recepits_toggle_btn);
        // Burn receipts start on, so one click turns them off and the server's value must become
        // the string false.
        assertTrue(receipts.isChecked());
        receipts.performClick();
        assertTrue(waitFor(() -> "false".equals(onServer("sendDestroyReceipts"))));
        // A new screen reading the switch as off shows the off value was kept on the device.
        assertFalse(((AKSwitchBtn) open().findViewById(R.id.read_burn_msg_recepits_toggle_btn)).isChecked());

        // Clicking on yet another fresh screen turns the switch back on, so the server must end
        // with true, the starting value.
        AKSwitchBtn again = open().findViewById(R.id.read_burn_msg_recepits_toggle_btn);
        again.performClick();
        assertTrue(waitFor(() -> "true".equals(onServer("sendDestroyReceipts"))));
    }
}
