/*
 * Drives phone binding end to end through Robolectric activities against the test server from
 * ServerRule. The security settings row starts BindIngPhoneActivity, whose get-code button makes
 * the server record an SMS code for the country-prefixed number, and typing that code back binds
 * the phone. Each next screen is built from the intent its predecessor started, read through the
 * predecessor's shadow, so a click must come before that intent is fetched. The server's sms and
 * appIq views check what was sent and stored. Each test logs alice in and tearDown logs her out.
 */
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
import app.im.Reach;
import app.im.ServerRule;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The security settings' phone row: it binds a phone with the code sent to it, then unbinds it
 * with the code that the row sends to it again.
 */
@RunWith(RobolectricTestRunner.class)
public class BindIngPhoneActivityTest {
    /**
     * National number as typed into the input. The server is checked against the whole number that
     * getWholePhone builds from it and the configured country code.
     */
    private static final String PHONE = "13700000000";

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    @Test
    public void aPhoneIsBoundAndUnboundFromTheSecuritySettings() throws Exception {
        LoginHelper.logIn("alice");
        // Codes are looked up, and the bound phone compared, by this whole number rather than by
        // PHONE as typed.
        String whole = GardeRexUtils.getWholePhone(AppConfigManager.getInstance().getCountryCode(), PHONE);
        // The controller is kept, not just the activity, so pause().resume() can later be run on
        // it before the row's text is read again.
        ActivityController<SecuritySettingActivity> security = Robolectric.buildActivity(SecuritySettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecuritySettingActivity.class)).setup();
        TextView row = security.get().findViewById(R.id.security_phone);
        assertEquals(security.get().getString(R.string.security_phone_bind), row.getText().toString());
        // The click only records a started intent; Robolectric does not launch it, so the bind
        // screen is built from that intent by hand.
        row.performClick();
        BindIngPhoneActivity bind = Robolectric.buildActivity(BindIngPhoneActivity.class,
                shadowOf(security.get()).getNextStartedActivity()).setup().get();
        ((EditText) bind.findViewById(R.id.binding_phone_input_txt)).setText(PHONE);
        bind.findViewById(R.id.get_bind_phone_btn).performClick();
        // Waits for the code to reach the server and for the set button to become enabled;
        // checking only the code could click a button that is still disabled.
        assertTrue(waitFor(() -> server.server.sms().lastCodeTo(whole) != null && bind.findViewById(R.id.set_btn).isEnabled()));
        ((EditText) bind.findViewById(R.id.binding_get_code_txt)).setText(server.server.sms().lastCodeTo(whole));
        bind.findViewById(R.id.set_btn).performClick();
        // The bind screen finishing marks success; only then is the phone stored on the server
        // compared.
        assertTrue(waitFor(bind::isFinishing));
        assertEquals(whole, server.server.appIq().securityPhoneOf("alice"));

        // The row's text is read only after this pause and resume, which bring it up to date with
        // the new binding.
        security.pause().resume();
        assertEquals(security.get().getString(R.string.security_phone_unbind, whole), row.getText().toString());
        row.performClick();
        // The unbind screen's intent is polled with peek, which leaves it queued so
        // getNextStartedActivity below can still take it.
        assertTrue(waitFor(() -> shadowOf(security.get()).peekNextStartedActivity() != null));
        // The text typed into the unbind input is the latest code the server recorded for the
        // whole number.
        UnBindIngPhoneActivity unbind = Robolectric.buildActivity(UnBindIngPhoneActivity.class,
                shadowOf(security.get()).getNextStartedActivity()).setup().get();
        ((EditText) unbind.findViewById(R.id.unbinding_phone_input_txt)).setText(server.server.sms().lastCodeTo(whole));
        unbind.findViewById(R.id.unbind_btn).performClick();
        assertTrue(waitFor(unbind::isFinishing));
        // Null from the server means alice has no security phone left.
        assertNull(server.server.appIq().securityPhoneOf("alice"));
        security.pause().resume();
        // After unbinding, the row shows the same bind label it showed at the start.
        assertEquals(security.get().getString(R.string.security_phone_bind), row.getText().toString());
    }

    /** Once the code's 60-second countdown ends, the get-code button can be tapped again to resend the code. */
    @Test
    public void theCodeCanBeAskedForAgainOnceItsCountdownEnds() throws Exception {
        LoginHelper.logIn("alice");
        String whole = GardeRexUtils.getWholePhone(AppConfigManager.getInstance().getCountryCode(), PHONE);
        SecuritySettingActivity security = Robolectric.buildActivity(SecuritySettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecuritySettingActivity.class)).setup().get();
        Reach.tap(security.findViewById(R.id.security_phone));
        BindIngPhoneActivity bind = Robolectric.buildActivity(BindIngPhoneActivity.class,
                shadowOf(security).getNextStartedActivity()).setup().get();
        Reach.type(bind.findViewById(R.id.binding_phone_input_txt), PHONE);
        Button getCode = bind.findViewById(R.id.get_bind_phone_btn);
        Reach.tap(getCode);
        // The get-code button turning non-clickable is taken as the sign that its countdown has
        // started.
        assertTrue(waitFor(() -> server.server.sms().lastCodeTo(whole) != null && !getCode.isClickable()));

        // the countdown counts 60 real seconds on its worker; the main looper runs one message at a time meanwhile
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // 2800 turns with 25 ms of sleep each give at least 70 seconds, more than the 60-second
        // countdown; the loop stops as soon as the button is clickable again.
        for (int i = 0; i < 2800 && !getCode.isClickable(); i++) {
            main.runOneTask();
            Thread.sleep(25);
        }
        boolean back = getCode.isClickable();
        if (!back) shadowOf(Looper.getMainLooper().getQueue()).reset(); // a main thread that spins would hold the teardown: its queue is dropped
        assertTrue("the get-code button is not back after the countdown", back);
        // Once the button is back, its label must have changed to the resend text.
        assertEquals(bind.getString(R.string.resend_btn), Reach.shown(getCode).getText().toString());
    }
}
