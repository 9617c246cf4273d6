/*
 * Covers registering on box1 starting from the phone screen. setUp makes discovery and the saved
 * server point at box1, then signs in and out once so loadServerConfig stores the SMS setting on
 * the phone. askForCode ticks privacy and continues, then returns the code screen once a code has
 * gone to the full number. next builds each started screen from its intent. The register test
 * keeps a login screen alive under the flow because that screen logs the new account in, and
 * tearDown destroys it when it is set.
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
import app.im.DiscoveryStandIn;
import app.im.LoginHelper;
import app.im.R;
import app.im.ServerRule;
import app.im.SignedIn;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;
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

/** Registering on the box: a code comes to the phone, it is checked, then a name and a password make the account. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BoxTalkRegisterActivityTest {
    /**
     * Local number; the account is named after its full form with the non-digits stripped.
     */
    private static final String PHONE = "13900000000";

    @Rule
    public ServerRule server = new ServerRule();
    private String wholePhone;
    /**
     * Set only by the register test and null in the others, which is why tearDown checks it.
     */
    private ActivityController<AKeyLauncherActivity> loginScreen;

    @Before
    public void setUp() throws Exception {
        DiscoveryStandIn.use(server, "box1");
        Server box = AppConfigManager.getInstance().getServer();
        box.setEnterpriseId("box1");
        AppConfigManager.getInstance().setAndSaveServerInfo(box, false);
        // the box's settings, as the phone keeps them from an earlier login: it sends codes by SMS
        server.server.garderex().setSetting("sms_service", "true");
        SignedIn.as("alice");
        assertEquals(0, AppConfigManager.getInstance().loadServerConfig());
        SignedIn.out();
        // The full number with the country code, as the app builds it; the SMS lookups and the
        // server's phone record are compared against it.
        wholePhone = GardeRexUtils.getWholePhone(AppConfigManager.getInstance().getCountryCode(), PHONE);
    }

    @After
    public void tearDown() {
        if (loginScreen != null) loginScreen.destroy();
        LoginHelper.logOut();
    }

    /**
     * Fails if nothing starts or the intent targets another class; peeking keeps the intent queued
     * for getNextStartedActivity.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Continue before the privacy box is ticked points at the box and opens nothing. */
    @Test
    public void continuingWithoutConsentAsksForIt() {
        // Built directly, without a login screen, because only the hint is checked.
        BoxTalkRegisterActivity phone = Robolectric.buildActivity(BoxTalkRegisterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BoxTalkRegisterActivity.class)).setup().get();
        ((EditText) phone.findViewById(R.id.accountInput)).setText(PHONE);
        phone.findViewById(R.id.sign_continue).performClick();
        // The hint is the application's latest popup window, and it must be showing after
        // continue.
        PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(hint != null && hint.isShowing());
        assertNull(shadowOf(phone).peekNextStartedActivity());
    }

    /** Enters the phone number and continues to the code screen; the code comes to the phone. */
    private BoxTalkRegisteCodeActivity askForCode() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoxTalkRegisterActivity.class);
        BoxTalkRegisterActivity phone = Robolectric.buildActivity(BoxTalkRegisterActivity.class, intent).setup().get();
        ((EditText) phone.findViewById(R.id.accountInput)).setText(PHONE);
        // Ticking the privacy box is required; without it continue only shows the hint.
        phone.findViewById(R.id.check_privacy).performClick();
        phone.findViewById(R.id.sign_continue).performClick();
        BoxTalkRegisteCodeActivity code = next(phone, BoxTalkRegisteCodeActivity.class);
        // By the time the code screen has started, a code must already be recorded for the full
        // number.
        assertTrue(server.server.sms().lastCodeTo(wholePhone) != null);
        return code;
    }

    @Test
    public void theCodeAndAPasswordRegisterTheAccountWhichLogsIn() throws InterruptedException {
        // the login screen that the box's master check opens, below the sign-up
        loginScreen = Robolectric.buildActivity(AKeyLauncherActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AKeyLauncherActivity.class)).setup();
        // Built before the sign-up screens so it is still alive when they finish; the test later
        // reads what it starts.
        AKeyLauncherActivity login = loginScreen.get();
        BoxTalkRegisteCodeActivity code = askForCode();
        ((EditText) code.findViewById(R.id.smsCodeInput)).setText(server.server.sms().lastCodeTo(wholePhone));
        code.findViewById(R.id.sign_continue).performClick();
        BoxTalkRegisterPwdActivity pwd = next(code, BoxTalkRegisterPwdActivity.class);
        ((EditText) pwd.findViewById(R.id.nickNameInput)).setText("Carol");
        ((EditText) pwd.findViewById(R.id.codeInput)).setText("Secret123");
        pwd.findViewById(R.id.sign_continue).performClick();
        // The password screen finishes once the account is made.
        assertTrue(waitFor(pwd::isFinishing));
        // The account name is the full number with every non-digit removed: a full number of
        // 86-13900000000 would give 8613900000000.
        String account = wholePhone.replaceAll("[^0-9]", "");
        assertEquals(wholePhone, server.server.garderex().phoneOf(account));
        // the login screen logs the new account in with the phone, its login key
        assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        // MainActivity started from the login screen, together with the stored username, shows the
        // new account is logged in.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(account, AppConfigManager.getInstance().getUsername());
    }

    @Test
    public void aWrongCodeIsRefused() throws InterruptedException {
        BoxTalkRegisteCodeActivity code = askForCode();
        // Picks a code sure to differ from the real one: 111111 if that is 000000, otherwise
        // 000000.
        String wrong = server.server.sms().lastCodeTo(wholePhone).equals("000000") ? "111111" : "000000";
        ((EditText) code.findViewById(R.id.smsCodeInput)).setText(wrong);
        code.findViewById(R.id.sign_continue).performClick();
        TextView error = code.findViewById(R.id.phone_error);
        // The error text appears only after the server's reply, so the test waits for it to be
        // non-empty.
        assertTrue(waitFor(() -> error.getText().length() > 0));
        assertEquals("The code is wrong or has expired.", error.getText().toString());
        // Nothing was started, so the flow does not reach the password screen.
        assertNull(shadowOf(code).peekNextStartedActivity());
    }
}
