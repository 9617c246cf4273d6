/*
 * Tests the box password reset reached from ModifyPasswordActivity. signUpCarol makes the account
 * directly through AppConfigManager: it asks for a request id for the phone, verifies the SMS code
 * the server recorded, signs up with that id and stores the phone in the app config. The test then
 * signs in as carol, taps forget password, types the new code and the new password, and waits for
 * BoxTalkResetPwdSuccessActivity. XMPP logins prove the change, and next builds each started
 * screen from its intent.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.RequestSignUpResult;
import ak.im.module.SignUpBuilder;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.R;
import app.im.ServerRule;
import app.im.SignedIn;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A box member who forgot the password resets it with a code sent to the phone, and the box's page confirms it. */
@RunWith(RobolectricTestRunner.class)
public class BoxTalkResetPwdTest {
    /**
     * Already the full form, country code and local number joined by a dash; the SMS record is
     * read with this exact string.
     */
    private static final String PHONE = "86-13700000000";

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        SignedIn.out();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Signs carol up with the phone through the SDK, as the box's registration screens do. */
    private void signUpCarol() {
        AppConfigManager config = AppConfigManager.getInstance();
        // blockingFirst waits for the first value of each call, so the steps run in order and each
        // reply is there before the next step uses it.
        RequestSignUpResult request = config.getRequestIdBeforeSign(PHONE, 0, "13700000000").blockingFirst();
        // The request id from the first call ties this code check to the sign-up, and the test
        // expects a return code of 0.
        assertEquals(0, config.verifySMSCodeForSignUp(request.getReqId(), server.server.sms().lastCodeTo(PHONE)).blockingFirst().getReturnCode());
        SignUpBuilder b = new SignUpBuilder();
        // The sign-up reuses the request id whose code was just verified.
        b.setReqId(request.getReqId());
        b.setUserName("carol");
        b.setPassword(ServerRule.PASSWORD);
        assertEquals(0, config.doRealSignUp(b).blockingFirst().getReturnCode());
        // The phone is stored in the config for the reset screens that follow.
        config.setPhone(PHONE);
    }

    @Test
    public void aCodeToThePhoneResetsThePassword() throws InterruptedException {
        signUpCarol();
        SignedIn.as("carol");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyPasswordActivity.class);
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, intent).setup().get();
        modify.findViewById(R.id.forgetPassword).performClick();

        // Tapping forget password starts the code screen; the code typed next is the last one
        // recorded for PHONE.
        InputSMSCodeActivity code = next(modify, InputSMSCodeActivity.class);
        ((EditText) code.findViewById(R.id.smsCodeInput)).setText(server.server.sms().lastCodeTo(PHONE));
        code.findViewById(R.id.nextStep).performClick();
        InputPasswordActivity password = next(code, InputPasswordActivity.class);
        ((EditText) password.findViewById(R.id.codeInput)).setText("Renewed123");
        password.findViewById(R.id.nextStep).performClick();
        // Reaching the success screen marks the reset as done; its instance is not used.
        next(password, BoxTalkResetPwdSuccessActivity.class);

        // Each login check starts from a reset connection, so the two results do not depend on
        // each other.
        XMPPConnectionManager.getInstance().resetConnection();
        assertFalse(XMPPConnectionManager.getInstance().login("carol", ServerRule.PASSWORD).isSuccess());
        XMPPConnectionManager.getInstance().resetConnection();
        assertTrue(XMPPConnectionManager.getInstance().login("carol", "Renewed123").isSuccess());
    }
}
