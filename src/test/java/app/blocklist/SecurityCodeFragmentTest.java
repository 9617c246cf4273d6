/*
 * Checks the passcode flow on the privacy settings screen against the in-process server, with
 * alice logged in before each test and her connection reset after it. The test sets a passcode
 * through its dialog, reopens the settings and tries a wrong code, changes the code, and then
 * turns it off. After each step it checks two things: the "security_code" private setting, and
 * whether the server accepts a given code for the change-passcode scene. Dialogs are reached
 * through the latest one Robolectric recorded, so each lookup must follow the tap that opens it.
 */
package app.blocklist;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.settings.PrivacySettingActivity;
import ak.im.utils.GardeRexUtils;
import app.im.R;
import app.im.Reach;
import app.im.ServerRule;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.asim.protobuf.Garderex;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** The account's passcode: set, then changed from the privacy settings, where a wrong one is refused. */
@RunWith(RobolectricTestRunner.class)
public class SecurityCodeFragmentTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void logIn() {
        assertTrue(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
        AppConfigManager.getInstance().setUsername("alice");
    }

    @After
    public void tearDown() {
        // Drops the connection so the next test's login starts fresh.
        XMPPConnectionManager.getInstance().resetConnection();
    }

    private static PrivacySettingActivity openSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacySettingActivity.class);
        // setup() takes the activity through create, start and resume, so its views can be found
        // and tapped at once.
        return Robolectric.buildActivity(PrivacySettingActivity.class, intent).setup().get();
    }


    private static boolean accepted(String passcode) {
        // blockingFirst() waits for the first answer; only a String answer counts as accepted, and
        // any other result counts as refused.
        return UserManager.getInstance().verifySecurityCode(passcode, Garderex.MFAScene.MFA_CHANGE_PASSCODE).blockingFirst() instanceof String;
    }

    @Test
    public void aPasscodeIsSetAndChangedAndAWrongOneIsRefused() throws InterruptedException {
        PrivacySettingActivity settings = openSettings();
        GardeRexUtils.showSecurityCodeDialog(settings, 1);
        EditText input = ShadowDialog.getLatestDialog().findViewById(app.im.R.id.account_passcode_input);
        // The code goes in twice, once and then again to confirm it; only then does the test
        // expect the setting to read "true".
        input.setText("123456");
        input.setText("123456");
        // waitFor runs the main looper until the condition holds, giving up with false after ten
        // seconds.
        assertTrue(waitFor(() -> "true".equals(UserManager.getInstance().getPrivateSetting("security_code"))));
        assertTrue(accepted("123456"));

        PrivacySettingActivity again = openSettings();
        View row = again.findViewById(R.id.layout_security_code);
        assertEquals(View.VISIBLE, row.getVisibility());
        Reach.tap(row);
        Reach.tap(again.findViewById(R.id.layout_change_security_code));
        Dialog wrong = ShadowDialog.getLatestDialog();
        ((EditText) wrong.findViewById(app.im.R.id.account_passcode_input)).setText("000000");
        // A wrong code only closes the dialog; the next line checks that the stored code still
        // works.
        assertTrue(waitFor(() -> !wrong.isShowing()));
        assertTrue(accepted("123456"));

        Reach.tap(again.findViewById(R.id.layout_change_security_code));
        Dialog change = ShadowDialog.getLatestDialog();
        EditText code = change.findViewById(app.im.R.id.account_passcode_input);
        TextView tip = change.findViewById(app.im.R.id.account_passcode_tip);
        code.setText("123456");
        // Entering the current code switches the tip to the new-passcode prompt, which is the cue
        // that the new code can be typed.
        assertTrue(waitFor(() -> again.getString(app.im.R.string.account_passcode_new_tip).equals(tip.getText().toString())));
        code.setText("654321");
        code.setText("654321");
        assertTrue(waitFor(() -> !change.isShowing()));
        assertTrue(waitFor(() -> accepted("654321")));
        // After the change, the old code must be refused.
        assertFalse(accepted("123456"));

        // the stop row asks first; its "Turn off" then takes the passcode, which turns it off
        Reach.tap(again.findViewById(R.id.layout_stop_security_code));
        TextView turnOff = ShadowDialog.getLatestDialog().findViewById(app.im.R.id.akey_dialog_negative);
        assertEquals(again.getString(app.im.R.string.lng_security_passcode_close_action), turnOff.getText().toString());
        Reach.tap(turnOff);
        Dialog stop = ShadowDialog.getLatestDialog();
        ((EditText) stop.findViewById(app.im.R.id.account_passcode_input)).setText("654321");
        assertTrue(waitFor(() -> "false".equals(UserManager.getInstance().getPrivateSetting("security_code"))));
        // Turning the passcode off also finishes the settings screen.
        assertTrue(again.isFinishing());
        assertFalse(accepted("654321"));
    }
}
