/*
 * Drives alice's own profile under Robolectric against the server that ServerRule runs. openEditor
 * runs before each test and sets her phone on the server, logs in, builds the profile and taps its
 * edit entry. It then builds the editor from the intent the profile started, and the three fields
 * carry these screens into the tests. save types a nickname, confirms it and drains the main
 * looper. The tests then check the server's stored field, the toast and the rows' text. tearDown
 * logs out after each test.
 */
package ak.im.ui.activity;

import app.im.AliceAndBob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.im.LoginHelper;
import app.im.R;
import app.im.Reach;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

/** The own profile: its nickname row, and its edit screen, which saves the nickname on the server and refuses an empty one. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private ProfileActivity profile;
    private Intent editIntent;
    private UserInfoModActivity edit;

    /** Logs in, opens the profile as the Mine page does and taps its edit entry. */
    @Before
    public void openEditor() throws Exception {
        // This is set before logIn and before the profile is built, so the phone row reads it:
        // "+8613800000001" is expected back as "+86 138****0001".
        server.server.garderex().setPhone("alice", "+8613800000001"); // as the start's server keeps it
        LoginHelper.logIn("alice");
        profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        profile.findViewById(R.id.rl_to_edit).performClick();
        // getNextStartedActivity pops the intent, so the assertion below checks the target before
        // the editor is built from it.
        editIntent = shadowOf(profile).getNextStartedActivity();
        assertEquals(UserInfoModActivity.class.getName(), editIntent.getComponent().getClassName());
        // The editor is built from the profile's own intent, so it gets the same extras the
        // profile sent.
        edit = Robolectric.buildActivity(UserInfoModActivity.class, editIntent).setup().get();
    }

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    private void save(String nickname) {
        ((EditText) edit.findViewById(R.id.nickname_input)).setText(nickname);
        edit.findViewById(R.id.nickname_cfm_btn).performClick();
        // The confirm click may post its work, so the looper is drained before any assertion reads
        // the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewNicknameIsSavedOnTheServer() throws Exception {
        save("Alice Liddell");
        assertTrue(AliceAndBob.waitFor(edit::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Robolectric does not route an activity's result back on its own, so the editor's result
        // is handed to the profile here.
        shadowOf(profile).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertTrue(AliceAndBob.waitFor(() -> "Alice Liddell".equals(server.server.garderex().publicField("alice", 2))));
    }

    @Test
    public void anEmptyNicknameIsRefused() {
        // The field is read before saving, so the check does not depend on the account's starting
        // value.
        String before = server.server.garderex().publicField("alice", 2);
        // The input is whitespace only; the test expects it to be treated as empty.
        save("  ");
        assertFalse(edit.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.utils_field_empty,
                edit.getString(R.string.nickname)), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.server.garderex().publicField("alice", 2));
    }

    /** The phone row shows the account's phone, which the server keeps, as the profile formats it. */
    @Test
    public void thePhoneRowShowsTheAccountsPhone() throws Exception {
        TextView phone = profile.findViewById(R.id.tv_cellphone);
        assertTrue(AliceAndBob.waitFor(() -> "+86 138****0001".equals(phone.getText().toString())));
    }

    /** Each account has a nickname: the profile shows alice's, and its row opens the nickname's editor. */
    @Test
    public void theNicknameRowShowsTheNicknameAndOpensItsEditor() throws Exception {
        TextView nickname = profile.findViewById(R.id.tv_nickname);
        assertTrue(AliceAndBob.waitFor(() -> "Alice".equals(nickname.getText().toString())));
        Reach.tap(nickname);
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(ModifyUserInfoActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default makes a missing extra fail the comparison.
        assertEquals(ModifyUserInfoActivity.USER_NICKNAME, next.getIntExtra(ModifyUserInfoActivity.USER_JID, -1));
    }
}
