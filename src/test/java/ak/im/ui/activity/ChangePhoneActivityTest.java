/*
 * Walks alice's phone-number change through ProfileActivity, ModifyPhoneActivity,
 * IdentityVerifyActivity and ChangePhoneActivity, against the test server from ServerRule. The
 * next helper waits for each started intent, checks its target class and builds that activity, so
 * the screens are reached strictly in order. The code that reaches the new number is read back
 * from the test server's SMS record. The test then checks the server's record, the local config
 * and the profile's masked display. A second test asks for a code with no number typed.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import app.im.LoginHelper;
import app.im.R;
import app.im.Reach;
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
        // Searches depth-first and returns the first Button it meets, or null when the tree has
        // none. Passing the decor view makes the whole window the search space.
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
        // The next screen may start only after asynchronous work. So peekNextStartedActivity,
        // which leaves the intent queued, is polled until something arrives, and
        // getNextStartedActivity then consumes it.
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Kept as fields so the first test can later check the profile's shown number and that the
     * modify screen has finished.
     */
    private ProfileActivity profile;
    private ModifyPhoneActivity modify;

    /** alice's profile, its phone row, "Change" and her password open the change screen. */
    private ChangePhoneActivity openChange() throws Exception {
        // Turns on the test server's sms_service setting before alice logs in, so her session
        // starts with it already set.
        server.server.garderex().setSetting("sms_service", "true");
        LoginHelper.logIn("alice");
        profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        Reach.tap(profile.findViewById(R.id.layout_cellphone));
        modify = next(profile, ModifyPhoneActivity.class);
        Reach.tap(modify.findViewById(R.id.btn_change_phone));
        IdentityVerifyActivity identity = next(modify, IdentityVerifyActivity.class);
        Reach.type(identity.findViewById(R.id.et_pwd), ServerRule.PASSWORD);
        Reach.tap(button(identity.getWindow().getDecorView()));
        return next(identity, ChangePhoneActivity.class);
    }

    @Test
    public void theCodeSentToTheNewPhoneChangesIt() throws Exception {
        ChangePhoneActivity change = openChange();
        Reach.type(change.findViewById(R.id.et_phone), NEW_PHONE);
        TextView getCode = change.findViewById(R.id.tv_sms_code);
        assertEquals(change.getString(R.string.get_verify_code), getCode.getText().toString());
        Reach.tap(getCode);
        // The test waits for two signs that the request went through: a code recorded for the new
        // number on the test server, and the get-code control turning disabled.
        assertTrue(waitFor(() -> server.server.sms().lastCodeTo(NEW_PHONE) != null && !getCode.isEnabled()));
        Reach.type(change.findViewById(R.id.et_sms_code), server.server.sms().lastCodeTo(NEW_PHONE));
        Reach.tap(button(change.getWindow().getDecorView()));
        assertTrue(waitFor(change::isFinishing));
        // A successful change also finishes the ModifyPhone screen that sits beneath the change
        // screen.
        assertTrue(modify.isFinishing());
        assertEquals(NEW_PHONE, server.server.garderex().phoneOf("alice"));
        assertEquals(NEW_PHONE, AppConfigManager.getInstance().getPhone());
        // The profile shows the new number with a +86 prefix and the middle four digits masked, so
        // 13900000000 becomes 139****0000.
        assertEquals("+86 139****0000", ((TextView) profile.findViewById(R.id.tv_cellphone)).getText().toString());
    }

    /** Asking for a code with no number says so on the screen, under the fields. */
    @Test
    public void aCodeForNoNumberShowsTheError() throws Exception {
        ChangePhoneActivity change = openChange();
        Reach.tap(change.findViewById(R.id.tv_sms_code));
        TextView error = change.findViewById(R.id.tv_error_hint);
        // The error is checked straight after the tap with no waiting, so the click itself sets it
        // on the main thread.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(change.getString(R.string.phone_code_empty_hint), error.getText().toString());
    }
}
