/*
 * Checks two search paths from the main screen against a ServerRule server. In the first, alice
 * types "bob", runs the server search from the last row, and sends a friend request with a note
 * from bob's result. Meanwhile a separate connection logged in as bob queues every presence it
 * receives, so the test can read the subscribe request's sender and status. In the second, alice
 * and bob are friends first, so bob is a local hit listed before the server search, and tapping
 * him opens his chat. tearDown logs alice out and, if the first test made one, disconnects bob's
 * connection.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.R;
import app.im.Reach;
import app.im.ServerRule;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** The main screen's search finds a user on the server, and a friend request with a note reaches him. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySearchInfoActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Kept in a field so tearDown can disconnect it even when an assertion fails midway. It stays
     * null in the second test.
     */
    private XMPPTCPConnection bob;

    @After
    public void tearDown() {
        LoginHelper.logOut();
        if (bob != null) bob.disconnect();
    }

    @Test
    public void aUserFoundOnTheServerGetsTheRequestWithItsNote() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup().get();
        bob = LoginHelper.connect(server, "bob");
        // The queue holds 8 presences; once it is full, offer drops later ones rather than
        // blocking the listener.
        BlockingQueue<Presence> toBob = new ArrayBlockingQueue<>(8);
        // The PRESENCE filter passes only presence stanzas, so the cast holds. The listener is
        // added before the request is sent, so the subscribe isn't missed.
        bob.addAsyncStanzaListener(s -> toBob.offer((Presence) s), StanzaTypeFilter.PRESENCE);
        main.findViewById(R.id.iv_search).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.search_activity_input)).setText("bob");
        ListView hits = search.findViewById(R.id.search_activity_list);
        // populateItems creates the list's child rows so getChildAt can reach them.
        shadowOf(hits).populateItems();
        // The last row searches the server for the typed text, and its title quotes that text.
        TextView more = hits.getChildAt(hits.getChildCount() - 1).findViewById(R.id.title);
        assertEquals("Search \"bob\"", more.getText().toString());
        search.findViewById(R.id.view).performClick();
        // The server search answers after the click, so the test waits for the result page to be
        // started.
        assertTrue(AliceAndBob.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null));

        DisplaySearchInfoActivity found = Robolectric.buildActivity(DisplaySearchInfoActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        ListView users = found.findViewById(R.id.list_display_user_list);
        shadowOf(users).populateItems();
        // Exactly one user matches "bob" on the server.
        assertEquals(1, users.getChildCount());
        assertEquals("ID: bob", ((TextView) users.getChildAt(0).findViewById(R.id.text_item_display_thumb)).getText().toString());
        users.getChildAt(0).findViewById(R.id.btn_item_display).performClick();

        ShadowActivity.IntentForResult ask = shadowOf(found).getNextStartedActivityForResult();
        TipsInputActivity tips = Robolectric.buildActivity(TipsInputActivity.class, ask.intent).setup().get();
        ((EditText) tips.findViewById(R.id.et_ver_tips)).setText("Alice from work");
        tips.findViewById(R.id.btn_send_ver_tips).performClick();
        // Robolectric doesn't pass results between activities, so the tips page's code and intent
        // are handed back by hand.
        shadowOf(found).receiveResult(ask.intent, shadowOf(tips).getResultCode(), shadowOf(tips).getResultIntent());
        assertTrue(AliceAndBob.waitFor(() -> toBob.stream().anyMatch(p -> p.getType() == Presence.Type.subscribe)));
        // The sender must be alice's bare JID, and the status must carry the note typed on the
        // tips page.
        Presence request = toBob.stream().filter(p -> p.getType() == Presence.Type.subscribe).findFirst().get();
        assertEquals("alice@" + server.server.getDomain(), request.getFrom().asBareJid().toString());
        assertEquals("Alice from work", request.getStatus());
        // The result page closes itself after sending.
        assertTrue(AliceAndBob.waitFor(found::isFinishing));
    }

    /** A contact that the main screen's search finds opens his chat when tapped. */
    @Test
    public void aContactFoundOpensHisChat() throws Exception {
        LoginHelper.makeFriends(server, "alice", "bob");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup().get();
        Reach.tap(main.findViewById(R.id.beepSearch));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Reach.type(search.findViewById(R.id.search_activity_input), "bob");
        ListView hits = Reach.shown(search.findViewById(R.id.search_activity_list));
        assertEquals(2, hits.getCount()); // bob, then the search on the server
        // Row 0 is bob as a contact, and tapping its view opens the chat directly.
        Reach.tap(hits.getChildAt(0).findViewById(R.id.view));
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // "aim_user" carries bob's bare JID with the server's domain.
        assertEquals("bob@" + server.server.getDomain(), chat.getStringExtra("aim_user"));
    }
}
