/*
 * Checks that the auto-deactivate switch and the chosen auto-logout time are kept on the server
 * and shown again. logIn connects alice directly through XMPPConnectionManager and sets the
 * configured username; tearDown resets the connection. open() reaches the screen as a user does,
 * from its row on the security settings. The test switches the feature on, picks the six-hour
 * entry in AutoLogoutTimeActivity and feeds that page's result back. It refreshes private settings
 * from the server and reopens the screen to confirm both values. It then switches the feature off
 * and checks the stored flag and time.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.settings.SecuritySettingActivity;
import ak.view.AKSwitchBtn;
import app.im.Reach;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;


/** The auto-deactivate switch and the auto-logout time are kept on the server. */
@RunWith(RobolectricTestRunner.class)
public class AutoDeactivateAccountSettingActivityTest {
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

    /** Opens the screen from its row on the security settings. */
    private static AutoDeactivateAccountSettingActivity open() {
        SecuritySettingActivity security = Robolectric.buildActivity(SecuritySettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecuritySettingActivity.class)).setup().get();
        Reach.tap(security.findViewById(app.im.R.id.security_auto_deactivate));
        // The intent the tap recorded is launched as a new activity; Robolectric does not start it
        // by itself.
        return Robolectric.buildActivity(AutoDeactivateAccountSettingActivity.class, shadowOf(security).getNextStartedActivity()).setup().get();
    }


    /** Switched on, the time row shows; a time chosen there shows at once, and both are kept. */
    @Test
    public void theTimeRowShowsOnceSwitchedOnAndAChosenTimeShowsAtOnce() throws InterruptedException {
        AutoDeactivateAccountSettingActivity screen = open();
        View row = screen.findViewById(app.im.R.id.btn_auto_logout_time);
        // While the switch is off, the time row is hidden.
        assertEquals(View.GONE, row.getVisibility());
        Reach.tap(screen.findViewById(app.im.R.id.switch_account_auto_logout));
        assertTrue(waitFor(() -> row.getVisibility() == View.VISIBLE));
        Reach.tap(row);
        // The time page is started for a result, and the chosen time comes back through it.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        AutoLogoutTimeActivity times = Robolectric.buildActivity(AutoLogoutTimeActivity.class, started.intent).setup().get();
        Reach.tap(times.findViewById(app.im.R.id.layout_6));
        // Tapping an entry finishes the time page at once.
        assertTrue(times.isFinishing());
        // Robolectric does not deliver results on its own, so receiveResult passes the time page's
        // result code and intent to the settings screen.
        shadowOf(screen).receiveResult(started.intent, shadowOf(times).getResultCode(), shadowOf(times).getResultIntent());
        TextView time = screen.findViewById(app.im.R.id.txt_auto_logout_time);
        String sixHours = screen.getString(app.im.R.string.lng_deactivate_account_auto_interval_6);
        assertTrue(waitFor(() -> sixHours.equals(time.getText().toString())));
        Reach.shown(time);

        // Reloads the settings from the server, which must return 0, so the reopened screen shows
        // stored values.
        assertEquals(0, UserManager.getInstance().refreshPrivateSettings());
        screen = open();
        assertEquals(sixHours, ((TextView) screen.findViewById(app.im.R.id.txt_auto_logout_time)).getText().toString());
        AKSwitchBtn onOff = screen.findViewById(app.im.R.id.switch_account_auto_logout);
        assertTrue(onOff.isChecked());
        View again = screen.findViewById(app.im.R.id.btn_auto_logout_time);
        Reach.tap(onOff);
        // Switching off hides the time row again.
        assertTrue(waitFor(() -> again.getVisibility() == View.GONE));
        // Refreshed again, so the flag and time asserted next are the server's after the
        // switch-off.
        assertEquals(0, UserManager.getInstance().refreshPrivateSettings());
        assertFalse(UserManager.getInstance().isAutoCancelBtn());
        assertEquals(2, UserManager.getInstance().autoCancelTime());
    }
}
