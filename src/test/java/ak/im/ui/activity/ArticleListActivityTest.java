/*
 * Registers two public channel service accounts, news and sport, with three articles between them.
 * It then signs alice in, follows both channels and syncs the followed list. history() opens the
 * news info page, taps its history entry and launches the started intent as ArticleListActivity.
 * It waits until that list holds more than one item, then lays it out. One test checks the news
 * article count with its load-more row and the first title; the other taps the second row and
 * checks the article page's title.
 */
package ak.im.ui.activity;

import app.im.AliceAndBob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.ChannelManager;
import app.im.R;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;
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

/** A followed channel's history lists that channel's articles from the server. */
@RunWith(RobolectricTestRunner.class)
public class ArticleListActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Set by history() and read by the tap test to find the intent that the row click started.
     */
    private ArticleListActivity activity;

    @Before
    public void setUp() {
        for (String name : new String[]{"news", "sport"}) {
            // Each channel's id is c- followed by its name, so ids and names never coincide.
            server.server.garderex().addServiceAccount("channel", Garderex.ServiceAccountInfo.newBuilder()
                    .setName(name).setNick(name).setId("c-" + name).setIsPublic(true).build()); // ids differ from names, as on the start's server
        }
        server.server.garderex().addArticle("news", "Rain tomorrow", "k1");
        server.server.garderex().addArticle("news", "Roads closed", "k2");
        // The sport article must stay out of the news history; the count of three asserted later
        // excludes it.
        server.server.garderex().addArticle("sport", "Cup final", "k3");
        SignedIn.as("alice");
        ChannelManager.getSingleton().init();
        ChannelManager.getSingleton().followChannel("news").blockingFirst();
        ChannelManager.getSingleton().followChannel("sport").blockingFirst();
        // syncFollowed must return 0 before any test runs.
        assertEquals(0, ChannelManager.getSingleton().syncFollowed());
    }

    @After
    public void tearDown() {
        SignedIn.out();
    }

    /** Opens the channel's history from its page, as a tap on "history" does; its laid-out list. */
    private RecyclerView history() throws Exception {
        Intent info = new Intent();
        info.setClassName(RuntimeEnvironment.getApplication(), "ak.im.ui.activity.ChannelInfoActivity");
        // Passes the channel name news under the key the info page is given.
        info.putExtra("12CFF710F2357181", "news");
        ChannelInfoActivity infoScreen = Robolectric.buildActivity(ChannelInfoActivity.class, info).setup().get();
        infoScreen.findViewById(R.id.tv_check_history).performClick();
        Intent history = shadowOf(infoScreen).getNextStartedActivity();
        assertNotNull(history);

        activity = Robolectric.buildActivity(ArticleListActivity.class, history).setup().get();
        // Polls for more than one item, since the load-more row alone would make the count 1.
        assertTrue(AliceAndBob.waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.rv_approval_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 1;
        }));
        RecyclerView list = activity.findViewById(R.id.rv_approval_list);
        // Measuring and laying out the list creates its child views, so callers can use
        // getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void theChannelsHistoryShowsItsArticles() throws Exception {
        RecyclerView list = history();
        assertEquals(3, list.getAdapter().getItemCount()); // two articles and the load-more row
        assertEquals("Rain tomorrow", ((TextView) list.getChildAt(0).findViewById(app.im.R.id.views_article_title)).getText().toString());
    }

    @Test
    public void aTappedArticleOpensItsPage() throws Exception {
        // Row 1 is the second news article, Roads closed, given the order the first test sees.
        history().getChildAt(1).performClick();
        ArticleViewActivity page = Robolectric.buildActivity(ArticleViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Roads closed", ((TextView) page.findViewById(app.im.R.id.article_view_title)).getText().toString());
    }
}
