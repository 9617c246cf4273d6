package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import app.im.DiscoveryStandIn;
import app.im.IdRes2;
import app.im.R;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Signing up on the server chosen: a code goes to the phone typed, and that code opens the password's input. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InputPhoneActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void signingUpOnTheChosenServerSendsACodeToThePhone() throws Exception {
        DiscoveryStandIn.use(server, "demo");
        server.server.garderex().setSetting("register_user", "true");
        SignedIn.as("alice"); // the server's settings, as the phone keeps them from an earlier login
        assertEquals(0, AppConfigManager.getInstance().loadServerConfig());
        SignedIn.out();
        ChooseEnterpriseActivity choose = Robolectric.buildActivity(ChooseEnterpriseActivity.class, new Intent().setClassName(
                RuntimeEnvironment.getApplication(), ChooseEnterpriseActivity.class.getName()).putExtra("purpose", "for_sign_up")).setup().get();
        ((EditText) choose.findViewById(IdRes2.input)).setText("demo");
        choose.findViewById(IdRes2.ensureSearch).performClick();
        assertTrue(waitFor(() -> choose.findViewById(IdRes2.serverInfoLayout).getVisibility() == View.VISIBLE));
        choose.findViewById(IdRes2.selectServerTV).performClick();
        InputPhoneActivity phone = Robolectric.buildActivity(InputPhoneActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
        ((EditText) phone.findViewById(R.id.phoneInput)).setText("13800000000");
        phone.findViewById(R.id.nextStep).performClick();
        assertTrue(waitFor(() -> shadowOf(phone).peekNextStartedActivity() != null));
        InputSMSCodeActivity code = Robolectric.buildActivity(InputSMSCodeActivity.class, shadowOf(phone).getNextStartedActivity()).setup().get();
        ((EditText) code.findViewById(R.id.smsCodeInput)).setText(server.server.sms().lastCodeTo("+8613800000000"));
        code.findViewById(R.id.nextStep).performClick();
        assertTrue(waitFor(() -> shadowOf(code).peekNextStartedActivity() != null));
        assertEquals(InputPasswordActivity.class.getName(), shadowOf(code).getNextStartedActivity().getComponent().getClassName());
    }
}
