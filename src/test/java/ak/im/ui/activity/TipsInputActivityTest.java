/*
 * Robolectric tests that start the note activity with the extras its callers pass, then check
 * either the result it sends back or the title it shows. Each test goes through start, which wraps
 * the extras in an explicit intent and drives the activity to the resumed state before any view is
 * touched.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The note of a friend request (or of a request to join a group), as its callers start it. */
@RunWith(RobolectricTestRunner.class)
public class TipsInputActivityTest {
    private TipsInputActivity start(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TipsInputActivity.class).putExtras(extras);
        // setup() runs create, start and resume, so the views the tests look up already exist.
        return Robolectric.buildActivity(TipsInputActivity.class, intent).setup().get();
    }

    @Test
    public void theNoteGoesBackWithTheTarget() {
        TipsInputActivity a = start(new Intent().putExtra("aim_user", "bob@im.local"));
        ((EditText) a.findViewById(app.im.R.id.et_ver_tips)).setText("  it is alice ");
        a.findViewById(app.im.R.id.btn_send_ver_tips).performClick();

        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The typed text had spaces on both sides and the expected note has none, so the activity
        // returns the note trimmed.
        assertEquals("it is alice", shadow.getResultIntent().getStringExtra("ver_tips_key"));
        assertEquals("bob@im.local", shadow.getResultIntent().getStringExtra("aim_user"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aJoinRequestSaysSo() {
        // The join-request type changes only the title here; the target extra is still passed as
        // the callers pass it.
        TipsInputActivity a = start(new Intent().putExtra("aim_user", "team").putExtra("ver_type", "join_group_ver"));
        assertEquals(a.getString(app.im.R.string.tips_input_join_group_title),
                ((TextView) a.findViewById(app.im.R.id.tv_title_back)).getText().toString());
    }
}
