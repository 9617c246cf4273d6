/*
 * Tests the key reset started from the security settings. Before login, alice is given a
 * registered phone and a bound security phone on the test server. The send button must produce a
 * code at each number and start its countdown. Both codes are typed, the confirmation dialog is
 * accepted, and the key input screen opens for a result. The test presses the simulated key button
 * until that screen finishes and hands its result back to the reset screen by hand; the user's
 * binding ID must then be cleared and security mode off.
 */
package ak.im.ui.activity.settings;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.blue.activity.ABKeyKeyInputActivity;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import app.im.LoginHelper;
import app.im.R;
import app.im.Reach;
import app.im.SecureMode;
import app.im.ServerRule;

import android.content.Intent;
import android.widget.TextView;

import com.view.abkey.BleKeyLink;

import imserver.SmsGateway;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The security settings open the reset of the key by SMS: one code goes to the security phone,
 * one to the registered phone, and both, with the key's button, unbind the key.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetAKeyAndPasswordActivityTest {
    /**
     * The two numbers are written in different forms, and each code is looked up under its number
     * exactly as stored on the server.
     */
    private static final String PHONE = "0086-13700000000";
    private static final String REGISTERED = "+8613800000001";

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    @Test
    public void theCodesSentToBothPhonesResetTheKey() throws Exception {
        server.server.garderex().setPhone("alice", REGISTERED);
        server.server.appIq().bindSecurityPhone("alice", PHONE);
        LoginHelper.logIn("alice");
        SecuritySettingActivity security = Robolectric.buildActivity(SecuritySettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecuritySettingActivity.class)).setup().get();
        SecureMode.bind(security);
        Reach.tap(security.findViewById(R.id.security_reset_akey));
        ResetAKeyAndPasswordActivity reset = Robolectric.buildActivity(ResetAKeyAndPasswordActivity.class,
                shadowOf(security).getNextStartedActivity()).setup().get();
        TextView send = reset.findViewById(R.id.send_verification_code);
        Reach.tap(send);
        SmsGateway sms = server.server.sms();
        // Both codes must arrive; if the send reached only one phone, this wait would fail.
        assertTrue(waitFor(() -> sms.lastCodeTo(PHONE) != null && sms.lastCodeTo(REGISTERED) != null));
        // the button counts down until a code can be asked for again
        assertTrue(waitFor(() -> send.getText().toString().endsWith(reset.getString(R.string.x_seconds_send_again))));

        Reach.type(reset.findViewById(R.id.encrypted_phone_input_et), sms.lastCodeTo(PHONE));
        Reach.type(reset.findViewById(R.id.reg_phone_input_et), sms.lastCodeTo(REGISTERED));
        Reach.tap(reset.findViewById(R.id.reset_akey_btn));
        // The reset button opens a dialog, and its positive button starts the key input screen for
        // a result.
        Reach.tap(ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive));
        ShadowActivity.IntentForResult started = shadowOf(reset).getNextStartedActivityForResult();
        ActivityController<ABKeyKeyInputActivity> screen = Robolectric.buildActivity(ABKeyKeyInputActivity.class, started.intent).setup();
        ABKeyKeyInputActivity input = screen.get();
        assertTrue(waitFor(() -> { // the key's button, pressed until the screen takes it
            BleKeyLink.pressButton();
            return input.isFinishing();
        }));
        // The result code and data are read before the controller destroys the screen. They are
        // then passed to the reset screen with the original request code, since Robolectric does
        // not deliver results between activities built separately.
        int result = shadowOf(input).getResultCode();
        Intent data = shadowOf(input).getResultIntent();
        screen.pause().stop().destroy();
        shadowOf(reset).callOnActivityResult(started.requestCode, result, data);
        assertTrue(waitFor(reset::isFinishing));
        // The reset screen finishing, with the forced-unbind toast as the latest toast, marks
        // success.
        assertEquals(reset.getString(R.string.forced_unbind_succ), String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // A null binding ID and isSecurity returning false show the key is also unbound on the
        // device side.
        assertNull(UserManager.getInstance().getUserMe().getBindingID());
        assertFalse(AKeyManager.isSecurity());
    }
}
