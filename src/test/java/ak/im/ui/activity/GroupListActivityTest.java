/*
 * Robolectric test that starts a fake server, logs two accounts in, creates a group with bob, then
 * opens the group list in forwarding mode and checks its rows. The setup runs before the test and
 * the logout after it, so the test sees a group created just for it.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import app.im.AliceAndBob;
import app.im.Reach;
import app.im.ServerRule;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The groups to forward a message to, as the contact picker's group button opens them. */
@RunWith(RobolectricTestRunner.class)
public class GroupListActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;
    /**
     * The group as the local store holds it right after creation; the list must show its nickname.
     */
    private Group group;

    @Before
    public void logInAndMakeAGroup() throws Exception {
        accounts = new AliceAndBob(server);
        // The returned room name is turned into a simple name before the lookup, because the
        // lookup takes a simple name.
        String room = GroupManager.getInstance().createOneGroup(Collections.singletonList("bob"), "");
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
    }

    @After
    public void tearDown() {
        accounts.logOut();
    }

    /** Alice's group is listed by its name under the header of the groups she owns; the header takes no tap. */
    @Test
    public void theGroupIsListedByNameUnderItsSection() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupListActivity.class);
        intent.putExtra("message_forwarding", true);
        GroupListActivity page = Robolectric.buildActivity(GroupListActivity.class, intent).setup().get();
        ListView rows = Reach.shown(page.findViewById(app.im.R.id.groups_list));
        // Rows start after any header views, so index first is the section header and first + 1 is
        // the group row beneath it.
        int first = rows.getHeaderViewsCount();
        TextView header = rows.getChildAt(first).findViewById(app.im.R.id.group_name);
        assertEquals(page.getString(app.im.R.string.contacts_groups_own), header.getText().toString());
        TextView name = rows.getChildAt(first + 1).findViewById(app.im.R.id.group_name);
        // Keeps the next check from passing by accident, since an empty nickname would also match
        // an empty row text.
        assertFalse(group.getNickName().isEmpty());
        assertEquals(group.getNickName(), name.getText().toString());
        Reach.tap(rows.getChildAt(first));
        // getNextStartedActivity returns null when nothing was started, so tapping the header must
        // start no screen.
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
