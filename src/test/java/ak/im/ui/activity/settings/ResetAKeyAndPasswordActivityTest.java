package ak.im.ui.activity.settings;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.im.LoginHelper;
import app.im.R;
import app.im.ServerRule;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The security settings open the reset of the key by SMS, whose code goes to the security phone. */
@RunWith(RobolectricTestRunner.class)
public class ResetAKeyAndPasswordActivityTest {
    private static final String PHONE = "0086-13700000000";

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    @Test
    public void theCodeForTheResetGoesToTheSecurityPhone() throws Exception {
        server.server.appIq().bindSecurityPhone("alice", PHONE);
        LoginHelper.logIn("alice");
        SecuritySettingActivity security = Robolectric.buildActivity(SecuritySettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecuritySettingActivity.class)).setup().get();
        security.findViewById(R.id.security_reset_akey).performClick();
        ResetAKeyAndPasswordActivity reset = Robolectric.buildActivity(ResetAKeyAndPasswordActivity.class,
                shadowOf(security).getNextStartedActivity()).setup().get();
        TextView send = reset.findViewById(R.id.send_verification_code);
        send.performClick();
        assertTrue(waitFor(() -> server.server.sms().lastCodeTo(PHONE) != null));
        // the button counts down until a code can be asked for again
        assertTrue(waitFor(() -> send.getText().toString().endsWith(reset.getString(R.string.x_seconds_send_again))));
    }
}
