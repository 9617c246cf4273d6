/*
 * Checks the forgotten-password path. The server's alice account gets a full phone number, and the
 * login screen passes the typed number on to BonchatForgetPwdActivity. A code is requested, read
 * back from the server's SMS record and submitted with the new password twice. The end check logs
 * in over XMPP, expecting the old password to fail and the new one to work, and tearDown resets
 * the connection those logins leave.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.GardeRexUtils;
import app.im.R;
import app.im.ServerRule;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One who forgot the password taps the login screen's link, gets a code on the phone and sets a new password. */
@RunWith(RobolectricTestRunner.class)
public class BonchatForgetPwdActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
    }

    @Test
    public void aCodeToThePhoneSetsANewPassword() throws InterruptedException {
        // The user types the local number while the server's phone record and the SMS lookup use
        // the full form with the country code.
        String phone = GardeRexUtils.getWholePhone(AppConfigManager.getInstance().getCountryCode(), "13700000000");
        server.server.garderex().setPhone("alice", phone);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AKeyLauncherActivity.class);
        AKeyLauncherActivity login = Robolectric.buildActivity(AKeyLauncherActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.accountInput)).setText("13700000000");
        login.findViewById(R.id.forgetPassword).performClick();
        BonchatForgetPwdActivity reset = Robolectric.buildActivity(BonchatForgetPwdActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        // The reset screen starts with the number the login screen had in its account field.
        assertEquals("13700000000", ((EditText) reset.findViewById(R.id.phone_input)).getText().toString());

        reset.findViewById(R.id.get_code).performClick();
        // The test takes getmReqsetPwdData turning non-null as the sign that the code request is
        // done, and only then reads the code.
        assertTrue(waitFor(() -> AppConfigManager.getInstance().getmReqsetPwdData() != null));
        ((EditText) reset.findViewById(R.id.code_Input)).setText(server.server.sms().lastCodeTo(phone));
        ((EditText) reset.findViewById(R.id.new_pwd_1)).setText("Renewed123");
        ((EditText) reset.findViewById(R.id.new_pwd_2)).setText("Renewed123");
        reset.findViewById(R.id.confirm_btn).performClick();
        assertTrue(waitFor(reset::isFinishing));

        // The old password failing shows the change reached the server; the connection is reset
        // between the two logins so the second starts afresh.
        assertFalse(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
        XMPPConnectionManager.getInstance().resetConnection();
        assertTrue(XMPPConnectionManager.getInstance().login("alice", "Renewed123").isSuccess());
    }
}
