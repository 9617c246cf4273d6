/*
 * Robolectric tests of group votes. Before each test a fake server starts, the accounts log in and
 * a group with bob is created. launch fills in and submits the vote launch screen, then returns
 * the intent of the screen it opens. The tests read the vote id from that intent and query the
 * server for the vote. The second test also casts a vote on the details screen and waits until the
 * server counts it.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Garderex;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** A vote in a group, launched from the group's vote list page. */
@RunWith(RobolectricTestRunner.class)
public class GroupVoteTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;
    private Group group;

    @Before
    public void logInAndMakeAGroup() throws Exception {
        accounts = new AliceAndBob(server);
        String room = GroupManager.getInstance().createOneGroup(Collections.singletonList("bob"), "");
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
        assertNotNull(room, group);
    }

    @After
    public void tearDown() {
        accounts.logOut();
    }

    /** Launches a vote with two options from its page; the intent of the vote's page it opens. */
    private Intent launch(String subject, String... answers) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchVoteActivity.class);
        intent.putExtra("aim_group", group.getSimpleName());
        LaunchVoteActivity launch = Robolectric.buildActivity(LaunchVoteActivity.class, intent).setup().get();
        ((EditText) launch.findViewById(app.im.R.id.et_vote_subject)).setText(subject);
        ViewGroup options = launch.findViewById(app.im.R.id.vote_options_view);
        int n = 0;
        // Only children that hold an option input receive an answer, in order, so the answers must
        // cover every input; n must end at exactly 2.
        for (int i = 0; i < options.getChildCount(); i++) {
            EditText input = options.getChildAt(i).findViewById(app.im.R.id.views_vote_option_input);
            if (input != null) input.setText(answers[n++]);
        }
        assertEquals(2, n);
        launch.findViewById(app.im.R.id.tv_launch_vote).performClick();
        // Launching is asynchronous; peek leaves the intent queued, so the get below can still
        // take it.
        assertTrue(AliceAndBob.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null));
        return shadowOf(launch).getNextStartedActivity();
    }

    @Test
    public void aLaunchedVoteIsKeptByTheServerAndOpened() throws Exception {
        String[] answers = {"Yes", "No"};
        Intent detail = launch("Lunch?", answers);
        assertEquals(VoteInfoActivity.class.getName(), detail.getComponent().getClassName());
        // The server's id for the new vote, or -1 if the intent lacks it.
        long voteId = detail.getLongExtra("vote_id", -1);
        Garderex.MucVoteInfoQueryResponse info = GroupManager.getInstance().queryMucVoteInfo(group.getSimpleName(), voteId).blockingFirst();
        assertEquals("Lunch?", info.getMucVoteInfo().getSubject());
        // The options must come back in the order they were typed.
        assertEquals(java.util.Arrays.asList(answers), info.getMucVoteInfo().getOptionListList());
    }

    @Test
    public void aMemberVotesOnTheVotesPage() throws Exception {
        Intent detail = launch("Lunch?", "Yes", "No");
        VoteInfoActivity page = Robolectric.buildActivity(VoteInfoActivity.class, detail).setup().get();
        // The layout turns visible once the page has its data, and the views below are read only
        // after that.
        assertTrue(AliceAndBob.waitFor(() -> page.findViewById(app.im.R.id.vote_info_layout).getVisibility() == View.VISIBLE));
        // the strip of those who have not voted: a tile with each one's avatar, then the count
        RecyclerView unvoted = page.findViewById(app.im.R.id.gv_unvot_member);
        // Measuring and laying out by hand makes the RecyclerView create its rows, so getChildAt
        // returns views.
        unvoted.measure(0, 0);
        unvoted.layout(0, 0, 480, 200);
        assertNotNull(((ImageView) unvoted.getChildAt(0).findViewById(app.im.R.id.group_element_avatar_img)).getDrawable());
        TextView count = unvoted.getChildAt(unvoted.getChildCount() - 1).findViewById(app.im.R.id.views_member_name);
        // Both members of the group have yet to vote, so the last tile shows the formatted count
        // with 2.
        assertEquals(page.getString(app.im.R.string.unvote_x_x, 2), count.getText().toString());
        RecyclerView list = page.findViewById(app.im.R.id.rv_vote_op_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Child 1 is the second option, "No", and the server later reports index 1 as this user's
        // choice, so option indexes start at 0.
        list.getChildAt(1).performClick();
        page.findViewById(app.im.R.id.btn_vote).performClick();
        long voteId = detail.getLongExtra("vote_id", -1);
        // The vote is sent asynchronously, so the server is polled until its total count reaches
        // 1.
        assertTrue(AliceAndBob.waitFor(() -> GroupManager.getInstance().queryMucVoteInfo(group.getSimpleName(), voteId)
                .blockingFirst().getMucVoteInfo().getResult().getTotalCount() == 1));
        Garderex.UserMucVoteResult mine = GroupManager.getInstance().queryMucVoteInfo(group.getSimpleName(), voteId)
                .blockingFirst().getMucVoteInfo().getResult().getMyVotedResult();
        assertEquals(Collections.singletonList(1), mine.getOptionIndexList());
    }
}
