/*
 * Drives phone sign-up end to end under Robolectric against the in-process server from ServerRule.
 * setUp points discovery at the "demo" enterprise and turns on sign-ups and SMS checking on the
 * server. It then signs in and out once, so loadServerConfig stores those settings on the phone.
 * askForCode builds the login screen, taps sign-up, builds the BeepRegisterActivity it started and
 * waits until the server has recorded a code for the full phone number; both tests start from it.
 * The login screen's controller is kept in a field so tearDown can destroy it.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.Server;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.GardeRexUtils;
import app.im.BeepInputDataActivity;
import app.im.DiscoveryStandIn;
import app.im.LoginHelper;
import app.im.R;
import app.im.Reach;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/** Signing up from the login screen: a code comes to the phone, the code is checked, the account is made and logs in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BeepRegisterActivityTest {
    /**
     * Local number only; wholePhone adds the country code, and the server's SMS record is read
     * with that full form.
     */
    private static final String PHONE = "13800000000";

    @Rule
    public ServerRule server = new ServerRule();
    private String wholePhone;

    @Before
    public void setUp() throws Exception {
        DiscoveryStandIn.use(server, "demo");
        Server chosen = AppConfigManager.getInstance().getServer();
        chosen.setEnterpriseId("demo");
        AppConfigManager.getInstance().setAndSaveServerInfo(chosen, false);
        // the server's settings, as the phone keeps them from an earlier login: it takes sign-ups
        server.server.garderex().setSetting("register_user", "true");
        server.server.garderex().setSetting("sms_service", "true"); // the code is checked
        // Signing in lets loadServerConfig fetch the settings set above, and the test expects it
        // to return 0; signing out again leaves the app at the login screen for the tests.
        SignedIn.as("alice");
        assertEquals(0, AppConfigManager.getInstance().loadServerConfig());
        SignedIn.out();
        // The full number as GardeRexUtils builds it from the app's country code; the SMS lookups
        // and phoneOf are compared against this form.
        wholePhone = GardeRexUtils.getWholePhone(AppConfigManager.getInstance().getCountryCode(), PHONE);
    }

    @After
    public void tearDown() {
        // Null if a test fails before askForCode builds the login screen.
        if (loginScreen != null) loginScreen.destroy(); // its sign-up is over
        // Clears the login the sign-up test leaves behind, so the next test starts signed out.
        LoginHelper.logOut();
    }

    /** Opens the sign-up screen from the login screen and asks for a code to the phone; returns the code the phone got. */
    private ActivityController<AKeyLauncherActivity> loginScreen;
    private AKeyLauncherActivity login;

    /**
     * The one-element array is an out parameter: the caller gets the sign-up screen back while the
     * return value carries the code, and the lambda in the wait can read screen[0] because the
     * array reference never changes.
     */
    private String askForCode(BeepRegisterActivity[] screen) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AKeyLauncherActivity.class);
        loginScreen = Robolectric.buildActivity(AKeyLauncherActivity.class, intent).setup();
        login = loginScreen.get();
        login.findViewById(R.id.tv_sign_up).performClick();
        // Clicking sign-up only queues the intent on the login screen's shadow; the register
        // screen is built from that intent so it gets whatever extras the login screen set.
        screen[0] = Robolectric.buildActivity(BeepRegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        Reach.type(screen[0].findViewById(R.id.accountInput), PHONE);
        Reach.tap(screen[0].findViewById(R.id.get_code));
        // Waits for both the server's code and the screen's getHadResult, so typing the code does
        // not race the reply to the code request; assertTrue fails the test if waitFor returns
        // false.
        assertTrue(waitFor(() -> server.server.sms().lastCodeTo(wholePhone) != null && screen[0].getHadResult()));
        return server.server.sms().lastCodeTo(wholePhone);
    }

    @Test
    public void aNewAccountSignsUpWithTheCodeAndLogsIn() throws InterruptedException {
        BeepRegisterActivity[] screen = new BeepRegisterActivity[1];
        String code = askForCode(screen);
        Reach.type(screen[0].findViewById(R.id.codeInput), code);
        Reach.tap(screen[0].findViewById(R.id.sign_continue)); // scrolled to, below the window's foot
        // The code check is asynchronous; the next screen appears only after the server accepts
        // the code.
        assertTrue(waitFor(() -> shadowOf(screen[0]).peekNextStartedActivity() != null));
        // Built from the intent the register screen started, so the data screen gets the extras
        // that screen passed on.
        BeepInputDataActivity data = Robolectric.buildActivity(BeepInputDataActivity.class, shadowOf(screen[0]).getNextStartedActivity()).setup().get();
        ((EditText) data.findViewById(R.id.account_username)).setText("carol");
        ((EditText) data.findViewById(R.id.account_nickname)).setText("Carol");
        ((EditText) data.findViewById(R.id.account_password)).setText(ServerRule.PASSWORD);
        ((EditText) data.findViewById(R.id.account_password_again)).setText(ServerRule.PASSWORD);
        data.findViewById(R.id.account_sign_up).performClick();
        // The data screen finishes once the account is made; only then is the server's record
        // checked.
        assertTrue(waitFor(data::isFinishing));
        // The new account is tied to the same full number the code was sent to.
        assertEquals(wholePhone, server.server.garderex().phoneOf("carol"));
        // the sign-up closes, and the login screen below logs the new account in
        assertTrue(screen[0].isFinishing());
        // The login screen, still alive in loginScreen, starts MainActivity after logging the new
        // account in, which is why its controller is kept until tearDown.
        assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("carol", AppConfigManager.getInstance().getUsername());
    }

    @Test
    public void aWrongCodeIsRefused() throws InterruptedException {
        BeepRegisterActivity[] screen = new BeepRegisterActivity[1];
        String code = askForCode(screen);
        // Picks a code sure to differ from the one sent: if the real code is 000000 the wrong one
        // is 111111, otherwise it is 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        ((EditText) screen[0].findViewById(R.id.codeInput)).setText(wrong);
        screen[0].findViewById(R.id.sign_continue).performClick();
        TextView error = screen[0].findViewById(R.id.error_code);
        // The error text is filled in only after the server replies, so the check waits for it to
        // be non-empty before comparing.
        assertTrue(waitFor(() -> error.getText().length() > 0));
        assertEquals("The code is wrong or has expired.", error.getText().toString());
        // Nothing was started, so the flow stays on the code screen.
        assertNull(shadowOf(screen[0]).peekNextStartedActivity());
    }
}
