/*
 * Has alice create a group with bob and switch signing in on for it on the server. The test opens
 * the group's sign page, signs in once and follows the ranking entry. The Before method builds the
 * group, and the After method resets the connection and the database.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.db.DataBaseHelper;
import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Signing in to a group from its sign page, and its ranking. */
@RunWith(RobolectricTestRunner.class)
public class SignDetailActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private Group group;

    @Before
    public void logInAndMakeAGroupThatSignsIn() {
        SignedIn.as("alice");
        // createOneGroup returns a room name, which is turned into a simple name to look the group
        // up.
        String room = GroupManager.getInstance().createOneGroup(Collections.singletonList("bob"), "");
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
        // The two arrays pair keys with values by index; "success" is the reply the setup
        // requires.
        assertEquals("success", GroupManager.getInstance().updateGroupInfoToServer(group,
                new String[]{"sign_in_switch", "sign_in_public"}, new String[]{"true", "true"}));
    }

    @After
    public void tearDown() {
        // The connection and the database are reset, so the next test begins without this login or
        // its group.
        XMPPConnectionManager.getInstance().resetConnection();
        DataBaseHelper.destroy();
    }


    @Test
    public void signingInCountsTodayAndTheRankingShowsIt() throws InterruptedException {
        // As the chat's tool grid opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignDetailActivity.class);
        intent.putExtra("name", UserManager.getInstance().getUserMe().getName());
        intent.putExtra("groupName", group.getSimpleName());
        SignDetailActivity activity = Robolectric.buildActivity(SignDetailActivity.class, intent).setup().get();
        // With both extras set, the page stays open instead of finishing.
        assertFalse(activity.isFinishing());
        TextView cumulative = activity.findViewById(app.im.R.id.sign_cumulative);
        activity.findViewById(app.im.R.id.signBtn).performClick();
        // The sign button being disabled is the signal that the sign-in completed; the count is
        // read only after that.
        assertTrue(waitFor(() -> !activity.findViewById(app.im.R.id.signBtn).isEnabled()));
        // This is the group's first sign-in, so the cumulative count is 1.
        assertEquals("1", cumulative.getText().toString());

        activity.findViewById(app.im.R.id.rank).performClick();
        Intent rank = shadowOf(activity).getNextStartedActivity();
        assertNotNull(rank);
        assertEquals(SignRankListActivity.class.getName(), rank.getComponent().getClassName());
        SignRankListActivity list = Robolectric.buildActivity(SignRankListActivity.class, rank).setup().get();
        RecyclerView rows = list.findViewById(app.im.R.id.rank_list);
        // Only alice has signed, so the ranking is expected to hold a single row once its adapter
        // is set.
        assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1));
    }
}
