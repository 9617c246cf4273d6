/*
 * Tests channel following against the test server from ServerRule. Alice is signed in through
 * SignedIn rather than a full login, and the server holds one public channel named news. The first
 * test drives ChannelInfoActivity's follow button and its menu's unfollow, each time dropping
 * local state and calling syncFollowed to show the server kept the change. The second goes from
 * ChannelListActivity's search to the server lookup row, follows the channel it finds and opens
 * its chat.
 */
package ak.im.ui.activity;

import app.im.AliceAndBob;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ak.im.sdk.manager.ChannelManager;
import app.im.R;
import app.im.Reach;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;
import android.widget.ListView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.asim.protobuf.Garderex;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The channel info screen follows a channel and leaves it again, on the server; the channel list's search finds, follows and opens one. */
@RunWith(RobolectricTestRunner.class)
public class ChannelInfoActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() {
        // Seeds the server with the public channel news (nick News, id c1), which both tests look
        // up by name.
        server.server.garderex().addServiceAccount("channel", Garderex.ServiceAccountInfo.newBuilder()
                .setName("news").setNick("News").setId("c1").setDescription("Daily news").setIsPublic(true).build());
        SignedIn.as("alice");
        ChannelManager.getSingleton().init();
    }

    @After
    public void tearDown() {
        SignedIn.out();
    }

    @Test
    public void aChannelIsFollowedAndLeft() throws Exception {
        // as GardeRexUtils.startChannelInfoActivity builds it
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), "ak.im.ui.activity.ChannelInfoActivity");
        // The channel is passed by its name, news, under the extra key that the screen's intent
        // uses.
        intent.putExtra("12CFF710F2357181", "news");
        ChannelInfoActivity activity = Robolectric.buildActivity(ChannelInfoActivity.class, intent).setup().get();
        TextView name = activity.findViewById(R.id.tv_channel_name);
        // The nick arrives asynchronously, so the test polls for "News". Once it shows, the
        // description is checked directly.
        assertTrue(AliceAndBob.waitFor(() -> "News".contentEquals(name.getText())));
        assertEquals("Daily news", ((TextView) activity.findViewById(R.id.tv_channel_introduce_content)).getText().toString());

        // The test clicks btn_x once to follow the channel.
        Button action = activity.findViewById(R.id.btn_x);
        action.performClick();
        assertTrue(AliceAndBob.waitFor(() -> ChannelManager.getSingleton().isFollowChannel("news")));
        // Dropping the local entry and re-syncing shows the follow comes back from the server.
        // syncFollowed returns 0 here, and isFollowChannel is true again.
        ChannelManager.getSingleton().removeChannelFromMap("news");
        assertEquals(0, ChannelManager.getSingleton().syncFollowed());
        assertTrue("the server keeps the follow", ChannelManager.getSingleton().isFollowChannel("news"));

        activity.findViewById(R.id.iv_other_op).performClick();
        // The unfollow button sits in the dialog that iv_other_op opens, which Robolectric records
        // as the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_unfollow).performClick();
        assertTrue(AliceAndBob.waitFor(() -> !ChannelManager.getSingleton().isFollowChannel("news")));
        // The same re-sync after leaving shows the server no longer lists the channel as followed.
        assertEquals(0, ChannelManager.getSingleton().syncFollowed());
        assertFalse("the server dropped the follow", ChannelManager.getSingleton().isFollowChannel("news"));
    }

    @Test
    public void aChannelFoundOnTheServerIsFollowedAndOpened() throws Exception {
        ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        Reach.tap(list.findViewById(R.id.iv_title_search));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        Reach.type(search.findViewById(app.im.R.id.search_activity_input), "news");
        ListView hits = search.findViewById(app.im.R.id.search_activity_list);
        Reach.frame();
        assertEquals("only the row that asks the server", 1, hits.getChildCount());
        // Tapping the lookup row's view queries the server. The poll then waits until the single
        // row shown carries an op_btn, meaning the server hit has replaced the lookup row.
        Reach.tap(hits.getChildAt(0).findViewById(R.id.view));
        assertTrue(AliceAndBob.waitFor(() -> { Reach.frame(); return hits.getChildCount() == 1 && hits.getChildAt(0).findViewById(R.id.op_btn) != null; }));
        // The op_btn on the server hit follows the channel.
        Reach.tap(hits.getChildAt(0).findViewById(R.id.op_btn));
        assertTrue(AliceAndBob.waitFor(() -> ChannelManager.getSingleton().isFollowChannel("news")));
        // now among those followed: the row opens the channel's chat
        assertTrue(AliceAndBob.waitFor(() -> { Reach.frame(); return hits.getChildCount() == 2; }));
        // Once the channel is followed the list has two rows. The first is the followed channel
        // named News, and tapping it starts ChatActivity rather than following again.
        View row = hits.getChildAt(0);
        assertEquals("News", ((TextView) row.findViewById(R.id.display_name_txt)).getText().toString());
        Reach.tap(row.findViewById(R.id.view));
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    }
}
