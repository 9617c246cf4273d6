/*
 * Drives alice's app under Robolectric from the main screen's more menu to the add-user page. Bob
 * is a separate XMPP connection, and his listener collects the presence stanzas sent to him. The
 * test checks that the subscribe presence carries alice's bare JID and the typed note as its
 * status. Bob then sends his own subscribe, and the test waits until alice's UserManager counts
 * bob as a friend. Tear-down logs alice out and disconnects bob if he was connected.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.UserManager;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.R;
import app.im.ServerRule;

import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The main screen's "add friend" entry: the request with its note reaches the user asked, who
 * becomes a contact once he grants it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddUserActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Bob's own connection, opened inside the test; it stays null if the test fails before
     * connecting him, hence the null check in tearDown.
     */
    private XMPPTCPConnection bob;

    @After
    public void tearDown() {
        LoginHelper.logOut();
        if (bob != null) bob.disconnect();
    }

    @Test
    public void aFriendRequestReachesTheUserWithItsNote() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup().get();
        bob = LoginHelper.connect(server, "bob");
        // Capacity is 8, and offer drops stanzas once the queue is full instead of blocking the
        // listener thread, so only the first eight presences are kept.
        BlockingQueue<Presence> toBob = new ArrayBlockingQueue<>(8);
        // The PRESENCE filter lets only Presence stanzas reach the lambda, so the cast holds.
        bob.addAsyncStanzaListener(s -> toBob.offer((Presence) s), StanzaTypeFilter.PRESENCE);
        main.findViewById(R.id.more_btn).performClick();
        // morePopup is a private field, read by reflection to reach the popup's add_friend entry.
        Field popup = MainActivity.class.getDeclaredField("morePopup");
        popup.setAccessible(true);
        ((PopupWindow) popup.get(main)).getContentView().findViewById(R.id.add_friend).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        AddUserActivity add = Robolectric.buildActivity(AddUserActivity.class, open).setup().get();
        ((EditText) add.findViewById(R.id.add_user_name)).setText("bob");
        ((EditText) add.findViewById(R.id.add_user_note)).setText("Alice from work");
        add.findViewById(R.id.add_user_send).performClick();
        assertTrue(AliceAndBob.waitFor(add::isFinishing));
        // The subscribe is not checked until the page has finished, so it is looked for only after
        // sending.
        assertTrue(AliceAndBob.waitFor(() -> toBob.stream().anyMatch(p -> p.getType() == Presence.Type.subscribe)));
        // get() finds a value here because the wait above already saw a subscribe presence in the
        // queue.
        Presence ask = toBob.stream().filter(p -> p.getType() == Presence.Type.subscribe).findFirst().get();
        // Compared as a bare JID, so the resource part of alice's sending address does not matter.
        assertEquals("alice@" + server.server.getDomain(), ask.getFrom().asBareJid().toString());
        assertEquals("Alice from work", ask.getStatus());
        // Bob grants it and asks back; alice's app grants that at once and bob becomes her contact.
        Presence back = new Presence(Presence.Type.subscribe);
        back.setTo(JidCreate.bareFrom("alice@" + server.server.getDomain()));
        bob.sendStanza(back);
        assertTrue(AliceAndBob.waitFor(() -> UserManager.getInstance().isMyFriend("bob")));
    }
}
