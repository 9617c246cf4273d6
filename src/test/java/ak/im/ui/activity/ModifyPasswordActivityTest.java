/*
 * Drives the password-change screen against the test server: alice logs in, reaches the screen by
 * tapping its row on the security settings, fills the three password fields and taps modify. The
 * outcome is then checked on the server by logging in again with the old and the new password.
 * tearDown resets the connection after each test, so every test starts with its own login in
 * logIn.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.settings.SecuritySettingActivity;
import app.im.R;
import app.im.Reach;
import app.im.ServerRule;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** Changing the password: the server checks the old one, then the new one is the account's. */
@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private ModifyPasswordActivity activity;

    @Before
    public void logIn() {
        // The login with the rule's password must succeed or setup stops here; both tests later
        // compare logins against this same password.
        assertTrue(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
        AppConfigManager.getInstance().setUsername("alice");
        // opened from its row on the security settings, as the user opens it
        SecuritySettingActivity security = Robolectric.buildActivity(SecuritySettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecuritySettingActivity.class)).setup().get();
        Reach.tap(security.findViewById(app.im.R.id.security_modify_password));
        // The screen is built from the intent the settings screen started, so it receives exactly
        // the extras that row puts in.
        activity = Robolectric.buildActivity(ModifyPasswordActivity.class, shadowOf(security).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        // Without this reset the connection logged in during one test would carry into the next
        // test's logIn.
        XMPPConnectionManager.getInstance().resetConnection();
    }

    /**
     * Types the old password, the new one and its confirmation in that order, then taps modify;
     * both tests pass the same new value twice, so only the old password decides the outcome.
     */
    private void change(String old, String next, String again) {
        Reach.type(activity.findViewById(R.id.old_password_input_txt), old);
        Reach.type(activity.findViewById(R.id.new_pwd_1), next);
        Reach.type(activity.findViewById(R.id.new_pwd_2), again);
        Reach.tap(activity.findViewById(R.id.modify_btn));
    }


    @Test
    public void theNewPasswordLogsInAndTheOldOneFails() throws InterruptedException {
        change(ServerRule.PASSWORD, "newpass123", "newpass123");
        // The screen finishing marks an accepted change; the success toast is compared only after
        // it has finished.
        assertTrue(waitFor(activity::isFinishing));
        assertEquals(activity.getString(app.im.R.string.password_alter_success), ShadowToast.getTextOfLatestToast());
        // The old password must now be refused and "newpass123" accepted, which shows the server
        // holds the change, not only the screen.
        assertFalse(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
        assertTrue(XMPPConnectionManager.getInstance().login("alice", "newpass123").isSuccess());
    }

    @Test
    public void aWrongOldPasswordIsRefusedAndNothingChanges() throws InterruptedException {
        change("notmine99", "newpass123", "newpass123");
        // String.valueOf turns a missing toast into "null", so the comparison stays false until
        // the "wrong password" toast appears.
        assertTrue(waitFor(() -> "wrong password".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // A refused change keeps the screen open, and the original password still logs in, so
        // nothing changed on the server.
        assertFalse(activity.isFinishing());
        assertTrue(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
    }
}
