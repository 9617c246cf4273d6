/*
 * Checks profile editing end to end: a field is seeded on the test server, alice logs in, the
 * profile opens the editor for that field for a result, the editor saves new text, and the result
 * is handed back to the profile. Each test then waits for the profile to show the new text and for
 * the server to hold it. LoginHelper.logOut runs after every test.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.UserManager;
import app.im.LoginHelper;
import app.im.R;
import app.im.ServerRule;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The profile's nickname opens its editor; the name saved there shows on the profile and is kept on the server. */
@RunWith(RobolectricTestRunner.class)
public class ModifyUserInfoActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    @Test
    public void aNicknameEditedFromTheProfileIsShownAndKept() throws Exception {
        // Seeded on the server before login, so the profile starts with "Alice" and the edit is a
        // real change.
        server.server.garderex().setPublicField("alice", UserManager.FIELD_NICKNAME, "Alice");
        LoginHelper.logIn("alice");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        TextView nickname = profile.findViewById(R.id.tv_nickname);
        nickname.performClick();
        // The profile starts the editor for a result; the recorded intent is reused both to build
        // the editor and to deliver its result back.
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        ModifyUserInfoActivity edit = Robolectric.buildActivity(ModifyUserInfoActivity.class, started.intent).setup().get();
        ((EditText) edit.findViewById(R.id.edit_btn)).setText("Alice Liddell");
        edit.findViewById(R.id.confirm_btn).performClick();
        // The editor finishing marks that the confirm tap was accepted; its result code and intent
        // are read only after that.
        assertTrue(waitFor(edit::isFinishing));
        // The two screens are built separately, so the editor's result code and intent are passed
        // to the profile by hand, as the system would on return.
        shadowOf(profile).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(waitFor(() -> "Alice Liddell".equals(nickname.getText().toString())));
        // The server side is polled as well, because the profile showing the name does not by
        // itself prove the save reached the server.
        assertTrue(waitFor(() -> "Alice Liddell".equals(server.server.garderex().publicField("alice", 2))));
    }

    /** The signature kept on the server shows on the profile; one edited there goes to the server as the signature. */
    @Test
    public void aSignatureEditedFromTheProfileIsKept() throws Exception {
        // The signature is seeded before login so the profile can be checked to load it from the
        // server.
        server.server.garderex().setPublicField("alice", UserManager.FIELD_SIGNATURE, "Curious");
        LoginHelper.logIn("alice");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        TextView signature = profile.findViewById(R.id.tv_signature);
        // Waits for "Curious" to appear before the tap, which checks the profile reads the stored
        // signature and not an empty field.
        assertTrue(waitFor(() -> "Curious".equals(signature.getText().toString())));
        signature.performClick();
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        ModifyUserInfoActivity edit = Robolectric.buildActivity(ModifyUserInfoActivity.class, started.intent).setup().get();
        ((EditText) edit.findViewById(R.id.edit_btn)).setText("Down the rabbit hole");
        edit.findViewById(R.id.confirm_btn).performClick();
        assertTrue(waitFor(edit::isFinishing));
        shadowOf(profile).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(waitFor(() -> "Down the rabbit hole".equals(signature.getText().toString())));
        // Read through the signature field constant, so the edit must land under that field and
        // not only show on the profile.
        assertEquals("Down the rabbit hole", server.server.garderex().publicField("alice", UserManager.FIELD_SIGNATURE));
    }
}
