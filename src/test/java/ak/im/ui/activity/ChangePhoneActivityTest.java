package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import app.im.LoginHelper;
import app.im.R;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

/** Changing the phone number from the profile: the password is checked, a code goes to the new phone, and the code changes it. */
@RunWith(RobolectricTestRunner.class)
public class ChangePhoneActivityTest {
    private static final String NEW_PHONE = "13900000000";

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    /** The one button of the screen (its layout binds it by onClick). */
    private static View button(View v) {
        if (v instanceof Button) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = button(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void theCodeSentToTheNewPhoneChangesIt() throws Exception {
        server.server.garderex().setSetting("sms_service", "true");
        LoginHelper.logIn("alice");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        profile.findViewById(R.id.layout_cellphone).performClick();
        ModifyPhoneActivity modify = next(profile, ModifyPhoneActivity.class);
        button(modify.getWindow().getDecorView()).performClick();
        IdentityVerifyActivity identity = next(modify, IdentityVerifyActivity.class);
        ((EditText) identity.findViewById(R.id.et_pwd)).setText(ServerRule.PASSWORD);
        button(identity.getWindow().getDecorView()).performClick();

        ChangePhoneActivity change = next(identity, ChangePhoneActivity.class);
        ((EditText) change.findViewById(R.id.et_phone)).setText(NEW_PHONE);
        change.findViewById(R.id.tv_sms_code).performClick();
        TextView countdown = change.findViewById(R.id.tv_sms_code);
        assertTrue(waitFor(() -> server.server.sms().lastCodeTo(NEW_PHONE) != null && countdown.getText().length() > 0));
        ((EditText) change.findViewById(R.id.et_sms_code)).setText(server.server.sms().lastCodeTo(NEW_PHONE));
        button(change.getWindow().getDecorView()).performClick();
        assertTrue(waitFor(change::isFinishing));
        assertEquals(NEW_PHONE, server.server.garderex().phoneOf("alice"));
        assertEquals(NEW_PHONE, AppConfigManager.getInstance().getPhone());
    }
}
