/*
 * Runs one scripted session through AppStart, signed in as alice. The script creates a group with
 * bob, allows member votes, starts a vote "Lunch" with the options Tea and Coffee, and has bob
 * vote Coffee. It then opens the vote's voter list and checks what that screen shows.
 */
package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.ui.activity.VoterActivity;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** A group vote, from the README's start command: launched with two options, bob votes, the voters show. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoteJobTest {
    @Test
    public void aVoteWithTwoOptionsIsLaunchedAndBobsVoteShows() throws Throwable {
        AppStart start = new AppStart();
        // The member-vote switch is turned on in the group's settings before the two back steps
        // return to the message list, so the vote is started in a group that already allows it.
        start.run("", AppStart.SIGNED_IN + "click:more_btn;click:group_chat;tap:Bob;click:confirm_btn;"
                + "click:chat_title_more;click:tb_allow_members_vote;back;back;click:tab_message_layout;tap:Alice, Bob;"
                + "click:chat_add_more_btn;tap:Vote;tap:Start a vote;type:et_vote_subject=Lunch;type:views_vote_option_input#1=Tea;"
                + "type:views_vote_option_input#2=Coffee;click:tv_launch_vote;bob:vote=Coffee;back;tap:Lunch;click:ll_vote_view;tap:Bob");
        assertTrue(start.activity instanceof VoterActivity);
        List<View> shown = new ArrayList<>();
        AppStart.findText(start.activity.getWindow().getDecorView(), "Coffee", shown);
        AppStart.findText(start.activity.getWindow().getDecorView(), "Tea", shown);
        // Each option text is found once, so exactly two views match.
        assertEquals(2, shown.size());
        shown.clear();
        // Exactly one view shows a count of 1, the single vote bob cast.
        AppStart.findText(start.activity.getWindow().getDecorView(), "1 votes", shown);
        assertEquals(1, shown.size());
    }
}
