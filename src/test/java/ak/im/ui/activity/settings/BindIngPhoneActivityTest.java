package ak.im.ui.activity.settings;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.GardeRexUtils;
import app.im.LoginHelper;
import app.im.R;
import app.im.ServerRule;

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
import org.robolectric.shadows.ShadowToast;

/** The security phone: bound with the code sent to it, then unbound with the code sent to it again. */
@RunWith(RobolectricTestRunner.class)
public class BindIngPhoneActivityTest {
    private static final String PHONE = "13700000000";

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    @Test
    public void aPhoneIsBoundAndUnboundWithTheCodesSentToIt() throws Exception {
        LoginHelper.logIn("alice");
        String whole = GardeRexUtils.getWholePhone(AppConfigManager.getInstance().getCountryCode(), PHONE);
        BindIngPhoneActivity bind = Robolectric.buildActivity(BindIngPhoneActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BindIngPhoneActivity.class)).setup().get();
        ((EditText) bind.findViewById(R.id.binding_phone_input_txt)).setText(PHONE);
        bind.findViewById(R.id.get_bind_phone_btn).performClick();
        assertTrue(waitFor(() -> server.server.sms().lastCodeTo(whole) != null && bind.findViewById(R.id.set_btn).isEnabled()));
        ((EditText) bind.findViewById(R.id.binding_get_code_txt)).setText(server.server.sms().lastCodeTo(whole));
        bind.findViewById(R.id.set_btn).performClick();
        assertTrue(waitFor(bind::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        assertEquals(whole, shadowOf(bind).getResultIntent().getStringExtra("SecurityPhone"));
        assertEquals(whole, server.server.appIq().securityPhoneOf("alice"));

        UnBindIngPhoneActivity unbind = Robolectric.buildActivity(UnBindIngPhoneActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UnBindIngPhoneActivity.class)).setup().get();
        unbind.findViewById(R.id.resent_smsCode_btn).performClick();
        String sent = unbind.getString(R.string.sms_verification_code_send_success);
        assertTrue(waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast())));
        ((EditText) unbind.findViewById(R.id.unbinding_phone_input_txt)).setText(server.server.sms().lastCodeTo(whole));
        unbind.findViewById(R.id.unbind_btn).performClick();
        assertTrue(waitFor(unbind::isFinishing));
        assertNull(server.server.appIq().securityPhoneOf("alice"));
    }
}
