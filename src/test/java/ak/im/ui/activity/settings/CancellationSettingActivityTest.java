/*
 * Walks from the security settings to the automatic deactivation screen and then to
 * CancellationSettingActivity, building each from the intent its predecessor started. Alice's
 * registered phone is set on the test server before login, so the send button has a number to
 * record a code for. A wrong code must raise a toast and leave the account alone. The right code,
 * sent with a reason, must switch the screen to its filled-in view and make a fresh XMPP login
 * fail with a SASL error naming the cancellation.
 */
package ak.im.ui.activity.settings;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.AutoDeactivateAccountSettingActivity;
import ak.im.utils.GardeRexUtils;
import app.im.LoginHelper;
import app.im.R;
import app.im.Reach;
import app.im.ServerRule;

import android.content.Intent;
import android.widget.TextView;

import org.jivesoftware.smack.sasl.SASLErrorException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account is cancelled with the code sent to its phone, from the automatic deactivation's screen. */
@RunWith(RobolectricTestRunner.class)
public class CancellationSettingActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    @Test
    public void anEmptyOrWrongCodeIsRefusedAndTheRightOneCancelsTheAccount() throws Exception {
        // The registered phone is stored on the server first; codes sent from the screen are then
        // looked up under this whole number.
        String phone = GardeRexUtils.getWholePhone(AppConfigManager.getInstance().getCountryCode(), "13800000001");
        server.server.garderex().setPhone("alice", phone);
        LoginHelper.logIn("alice");
        SecuritySettingActivity security = Robolectric.buildActivity(SecuritySettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecuritySettingActivity.class)).setup().get();
        Reach.tap(security.findViewById(R.id.security_auto_deactivate));
        AutoDeactivateAccountSettingActivity deactivate = Robolectric.buildActivity(AutoDeactivateAccountSettingActivity.class,
                shadowOf(security).getNextStartedActivity()).setup().get();
        Reach.tap(deactivate.findViewById(R.id.btn_deactivate));
        CancellationSettingActivity screen = Robolectric.buildActivity(CancellationSettingActivity.class,
                shadowOf(deactivate).getNextStartedActivity()).setup().get();
        // The no_info view being shown marks the screen as it looks before any cancellation was
        // made.
        assertTrue(waitFor(() -> screen.findViewById(R.id.no_info).isShown()));

        Reach.tap(screen.findViewById(R.id.send_verification_code));
        assertTrue(waitFor(() -> !screen.findViewById(R.id.send_verification_code).isEnabled())); // the code was sent: its countdown runs
        assertFalse("an empty code can't be sent", screen.findViewById(R.id.cancellation_btn).isEnabled());
        String code = server.server.sms().lastCodeTo(phone);
        // Picks a code sure to differ from the real one: if the SMS code is 000000 the text typed
        // is 000001, otherwise it is 000000.
        Reach.type(screen.findViewById(R.id.input_code), code.equals("000000") ? "000001" : "000000");
        Reach.tap(screen.findViewById(R.id.cancellation_btn));
        assertTrue(waitFor(() -> "The code is wrong or has expired.".equals(ShadowToast.getTextOfLatestToast())));

        // Overwrites the input with the right code and adds a reason, which is then expected back
        // on the filled-in view.
        Reach.type(screen.findViewById(R.id.input_code), code);
        Reach.type(screen.findViewById(R.id.reason), "Moving on");
        Reach.tap(screen.findViewById(R.id.cancellation_btn));
        assertTrue(waitFor(() -> screen.findViewById(R.id.has_info).isShown()));
        assertEquals("Moving on", ((TextView) Reach.shown(screen.findViewById(R.id.reason_has))).getText().toString());
        // A fresh connection is opened outside the app; disconnect runs only if the login
        // unexpectedly succeeds, and fail then ends the test.
        try {
            LoginHelper.connect(server, "alice").disconnect();
            fail("the cancelled account logged in");
        } catch (SASLErrorException e) {
            // The SASL failure's descriptive text is the server's refusal for a cancelled account.
            assertEquals("This account has been cancelled", e.getSASLFailure().getDescriptiveText());
        }
    }
}
