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
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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
        security.findViewById(app.im.R.id.security_auto_deactivate).performClick();
        return Robolectric.buildActivity(AutoDeactivateAccountSettingActivity.class, shadowOf(security).getNextStartedActivity()).setup().get();
    }


    @Test
    public void aChosenTimeAndTheSwitchAreKept() throws InterruptedException {
        AutoDeactivateAccountSettingActivity screen = open();
        screen.findViewById(app.im.R.id.btn_auto_logout_time).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        AutoLogoutTimeActivity times = Robolectric.buildActivity(AutoLogoutTimeActivity.class, started.intent).setup().get();
        times.findViewById(app.im.R.id.layout_6).performClick();
        assertTrue(times.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(times).getResultCode());
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(times).getResultIntent());
        assertTrue(waitFor(() -> UserManager.getInstance().isAutoCancelBtn()));

        assertEquals(0, UserManager.getInstance().refreshPrivateSettings());
        screen = open();
        assertEquals(screen.getString(app.im.R.string.lng_deactivate_account_auto_interval_6),
                ((TextView) screen.findViewById(app.im.R.id.txt_auto_logout_time)).getText().toString());
        AKSwitchBtn onOff = screen.findViewById(app.im.R.id.switch_account_auto_logout);
        assertTrue(onOff.isChecked());

        onOff.performClick();
        assertTrue(waitFor(() -> !UserManager.getInstance().isAutoCancelBtn()));
        assertEquals(0, UserManager.getInstance().refreshPrivateSettings());
        screen = open();
        assertFalse(((AKSwitchBtn) screen.findViewById(app.im.R.id.switch_account_auto_logout)).isChecked());
        assertEquals(2, UserManager.getInstance().autoCancelTime());
    }
}
