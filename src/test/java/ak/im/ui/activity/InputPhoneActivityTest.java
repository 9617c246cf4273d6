/*
 * Drives a phone sign-up from start to finish through the app's screens against a ServerRule
 * server, with Conscrypt turned off for the run. The helper next waits for the screen that an
 * activity started, checks its class and builds it from that intent. Each step therefore hands the
 * following screen to the next line. The chain runs from login through server choice, phone, SMS
 * code, password and profile to the success screen, and then logs in on the first login screen.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.DiscoveryStandIn;
import app.im.R;
import app.im.Reach;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Signing up on the server chosen from the login screen: a code goes to the phone typed, that code
 * opens the password's input, then the profile's, and the new account logs in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InputPhoneActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        // Teardown resets the XMPP connection, destroys the database helper and clears the chosen
        // enterprise, so the next test starts without this run's server choice or stored data.
        XMPPConnectionManager.getInstance().resetConnection();
        ak.db.DataBaseHelper.destroy();
        EnterpriseManager.getInstance().chooseEnterprise(null);
    }

    /** The screen that the activity started last, created as the phone creates it. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // Peeking first does not consume the intent, so the wait can cover a screen that starts
        // late. getNextStartedActivity then takes the intent off the queue, so each started screen
        // is read exactly once.
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Comparing class names makes the test fail and report both names when the flow opens a
        // different screen than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void aPhoneSignUpFromTheLoginScreenEndsSignedInAsTheNewAccount() throws Exception {
        // The name "demo" passed here is the same one typed into the server search below.
        DiscoveryStandIn.use(server, "demo");
        // Both settings are put on the server before any screen is built, so every screen below
        // starts with them already set.
        server.server.garderex().setSetting("register_user", "true");
        server.server.garderex().setSetting("sms_service", "true");
        AKeyLauncherActivity login = Robolectric.buildActivity(AKeyLauncherActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AKeyLauncherActivity.class)).setup().get();
        Reach.tap(login.findViewById(R.id.tv_sign_up_server));
        ChooseEnterpriseActivity choose = next(login, ChooseEnterpriseActivity.class);
        Reach.type(choose.findViewById(R.id.input), "demo");
        Reach.tap(choose.findViewById(R.id.ensureSearch));
        // The chosen server's info layout is awaited until it becomes visible, and only then is
        // the server selected.
        assertTrue(waitFor(() -> choose.findViewById(R.id.serverInfoLayout).getVisibility() == View.VISIBLE));
        Reach.tap(choose.findViewById(R.id.selectServerTV));
        InputPhoneActivity phone = next(choose, InputPhoneActivity.class);
        Reach.type(phone.findViewById(R.id.phoneInput), "13800000000");
        Reach.tap(phone.findViewById(R.id.nextStep));
        InputSMSCodeActivity code = next(phone, InputSMSCodeActivity.class);
        // The typed number 13800000000 is looked up with the "+86" prefix, so the SMS code is read
        // back from lastCodeTo("+8613800000000").
        Reach.type(code.findViewById(R.id.smsCodeInput), server.server.sms().lastCodeTo("+8613800000000"));
        Reach.tap(code.findViewById(R.id.nextStep));
        InputPasswordActivity password = next(code, InputPasswordActivity.class);
        Reach.type(password.findViewById(R.id.codeInput), "Signup123");
        Reach.tap(password.findViewById(R.id.nextStep));
        InputProfilesActivity profile = next(password, InputProfilesActivity.class);
        Reach.type(profile.findViewById(R.id.nameInput), "Dave");
        Reach.tap(profile.findViewById(R.id.signUp));
        next(profile, SignUpSuccessActivity.class);
        // the account is named after the phone's digits
        Reach.type(login.findViewById(R.id.accountInput), "8613800000000");
        Reach.type(login.findViewById(R.id.codeInput), "Signup123");
        Reach.tap(login.findViewById(R.id.btn_login));
        next(login, MainActivity.class);
        // The test takes the first session on the server starting with the new account's name as
        // proof that the login used the new account.
        assertTrue(server.server.getSessions().get(0).startsWith("8613800000000@"));
    }
}
