/*
 * Robolectric test of the member picker, opened the way the main screen's group chat entry opens
 * it, after AliceAndBob has made the two accounts friends. It finds bob's row in the contact list,
 * ticks it and confirms. It then follows the started group chat intent to the group that was
 * created and checks bob's membership and the first message stored for that group.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import app.im.AliceAndBob;
import app.im.R;
import app.im.Reach;
import app.im.ServerRule;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "Choose members", which the main screen's "Group chat" opens. */
@RunWith(RobolectricTestRunner.class)
public class UserListActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Created in setUp and used again in tearDown to log the accounts out.
     */
    private AliceAndBob accounts;

    @Before
    public void logIn() throws Exception {
        accounts = new AliceAndBob(server);
        accounts.befriend();
    }

    @After
    public void tearDown() {
        accounts.logOut();
    }

    @Test
    public void theContactPickedIsInTheGroupCreated() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class); // as "Group chat" builds it
        intent.putExtra("purpose", "create_group");
        intent.putExtra("select_a_group_from_more", true);
        UserListActivity picker = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.contacts_list);
        // Stays -1 if no row is bob, which the assert after the loop rejects. Rows that are not
        // User objects are skipped, and a later match overwrites an earlier one.
        int bob = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof User && "bob".equals(((User) list.getItemAtPosition(i)).getName())) bob = i;
        }
        assertTrue(bob >= 0);
        Reach.tapRow(list, bob);
        Reach.tap(picker.findViewById(R.id.confirm_btn));
        // The started chat is polled for rather than expected at once, and only then is it popped.
        assertTrue(AliceAndBob.waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null));
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // The intent carries the group's full name, which is turned into the simple name that
        // getGroupBySimpleName looks up.
        Group group = GroupManager.getInstance().getGroupBySimpleName(
                GroupManager.getInstance().getSimpleNameByGroupname(chat.getStringExtra("aim_group")));
        assertTrue(group.isMember("bob"));
        // the tip names the group as its chat's title does
        assertEquals("You created the group " + group.getNickName(),
                MessageManager.getInstance().getMessagesWith(group.getName()).get(0).getContent());
    }
}
