/*
 * Logs alice in, opens the profile and follows its label entry to LabelActivity. It types a label,
 * confirms it, saves, and waits for the activity to finish. It then reads alice's stored field on
 * the server and expects a JSON array holding just that label. Teardown logs out.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.R;
import app.im.ServerRule;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The own labels, opened from the profile: a label added and saved reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class LabelActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    @Test
    public void anAddedLabelIsSavedOnTheServer() throws Exception {
        LoginHelper.logIn("alice");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        profile.findViewById(R.id.layout_label).performClick();
        Intent open = shadowOf(profile).getNextStartedActivity();
        assertEquals(LabelActivity.class.getName(), open.getComponent().getClassName());
        LabelActivity labels = Robolectric.buildActivity(LabelActivity.class, open).setup().get();
        ((EditText) labels.findViewById(R.id.input_txt)).setText("Runner");
        // The typed text is confirmed first, then saved, and the save is expected to end with the
        // activity finishing, which the test waits for before it checks the server.
        labels.findViewById(R.id.input_cfm_btn).performClick();
        labels.findViewById(R.id.btn_Save).performClick();
        assertTrue(AliceAndBob.waitFor(labels::isFinishing));
        // The stored value is compared as exact JSON text, so any difference in spacing or quoting
        // fails this check.
        assertEquals("[\"Runner\"]", server.server.garderex().publicField("alice", 23));
    }
}
