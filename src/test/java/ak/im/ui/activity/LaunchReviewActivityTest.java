/*
 * Before each test, alice and bob are set up, a group with bob as a member is created, and the
 * group is looked up again by its simple name. The test launches a review with a subject and takes
 * the ReviewInfoActivity intent that this starts. It checks the subject through a GroupManager
 * query using the intent's review id. It then opens the info page and waits for the subject to
 * show there.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import app.im.AliceAndBob;
import app.im.ServerRule;

import android.content.Intent;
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

import java.util.Collections;

/** A review in a group, launched from the group's review list page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchReviewActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;
    private Group group;

    @Before
    public void logInAndMakeAGroup() throws Exception {
        accounts = new AliceAndBob(server);
        String room = GroupManager.getInstance().createOneGroup(Collections.singletonList("bob"), "");
        // createOneGroup returns the room name, which is turned into a simple name and then into
        // the Group object whose simple name the intent below needs.
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
        // The room name is the failure message, so a failed lookup reports which room was created.
        assertNotNull(room, group);
    }

    @After
    public void tearDown() {
        accounts.logOut();
    }

    @Test
    public void aLaunchedReviewIsKeptByTheServerAndOpened() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchReviewActivity.class);
        intent.putExtra("aim_group", group.getSimpleName());
        LaunchReviewActivity launch = Robolectric.buildActivity(LaunchReviewActivity.class, intent).setup().get();
        ((EditText) launch.findViewById(app.im.R.id.et_review_subject)).setText("Rate the trip");
        launch.findViewById(app.im.R.id.tv_launch_review).performClick();
        assertTrue(AliceAndBob.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null));
        Intent detail = shadowOf(launch).getNextStartedActivity();
        assertEquals(ReviewInfoActivity.class.getName(), detail.getComponent().getClassName());
        // The review id comes from the started intent, with -1 when the intent has none. The
        // server's stored review is then queried by that id.
        long reviewId = detail.getLongExtra("review_id", -1);
        assertEquals("Rate the trip", GroupManager.getInstance().queryMucReviewInfo(group.getSimpleName(), reviewId)
                .blockingFirst().getMucReviewInfo().getSubject());
        ReviewInfoActivity page = Robolectric.buildActivity(ReviewInfoActivity.class, detail).setup().get();
        // The subject is waited for rather than read once, since the page may fill it after setup.
        assertTrue(AliceAndBob.waitFor(() -> ((TextView) page.findViewById(app.im.R.id.tv_review_subject)).getText().toString().equals("Rate the trip")));
    }
}
