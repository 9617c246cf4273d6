/*
 * Covers an incoming friend request: alice runs the app while bob, on his own client, sends a
 * subscribe presence with a note. bobAsks waits for the request's notification, takes the screen
 * intent out of its content intent, opens the notice and checks its text. The tests then tap
 * accept or reject and check the notice's status line, the server rosters and alice's friend list.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.UserManager;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.R;
import app.im.ServerRule;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A friend request bob sends: its notification opens the notice, where alice accepts or rejects it. */
@RunWith(RobolectricTestRunner.class)
public class NoticeDetailActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private XMPPTCPConnection bob;
    private NoticeDetailActivity notice;

    /** Alice logs in on the app and bob, on a client of his own, asks to be her friend. */
    @Before
    public void bobAsks() throws Exception {
        // Logging in yields the intent that builds the main screen, which is up before bob asks.
        Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup();
        bob = LoginHelper.connect(server, "bob");
        Presence ask = new Presence(Presence.Type.subscribe);
        ask.setTo(JidCreate.bareFrom("alice@" + server.server.getDomain()));
        ask.setStatus("It is bob from work");
        // A subscribe presence to alice's bare JID; its status text is what the notice later shows
        // as the extra message.
        bob.sendStanza(ask);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag "group_notice_tag" and id 1, first waited for and
        // then read.
        assertTrue(AliceAndBob.waitFor(() -> shadowOf(nm).getNotification("group_notice_tag", 1) != null));
        Notification n = shadowOf(nm).getNotification("group_notice_tag", 1);
        Intent jump = shadowOf(n.contentIntent).getSavedIntent();
        // The content intent wraps the screen's intent as a parcelable extra under this key; the
        // assert after it checks it targets the notice screen.
        Intent open = jump.getParcelableExtra("anVtcF9pbnRlbnQ=");
        assertEquals(NoticeDetailActivity.class.getName(), open.getComponent().getClassName());
        notice = Robolectric.buildActivity(NoticeDetailActivity.class, open).setup().get();
        assertEquals(notice.getString(R.string.notice_content_add_request), text(R.id.tv_content));
        // The notice shows the standard add-request text plus bob's own note from the presence
        // status.
        assertEquals("It is bob from work", text(R.id.tv_additional));
    }

    @After
    public void tearDown() {
        LoginHelper.logOut();
        // bob is assigned in bobAsks; if setup failed before that, this call throws.
        bob.disconnect();
    }

    private String text(int id) {
        return ((TextView) notice.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptingMakesBobAContact() throws Exception {
        notice.findViewById(R.id.btn_accept).performClick();
        assertTrue(AliceAndBob.waitFor(() -> notice.getString(R.string.you_have_accepted_the_request).equals(text(R.id.tv_added))));
        assertTrue(AliceAndBob.waitFor(() -> server.server.getRoster("alice").stream()
                .anyMatch(i -> i.jid.startsWith("bob@") && "both".equals(i.subscription))));
        assertTrue(AliceAndBob.waitFor(() -> UserManager.getInstance().isMyFriend("bob")));
    }

    @Test
    public void rejectingLeavesBobOut() throws Exception {
        notice.findViewById(R.id.btn_reject).performClick();
        assertTrue(AliceAndBob.waitFor(() -> notice.getString(R.string.you_have_rejected_the_request).equals(text(R.id.tv_added))));
        assertTrue(AliceAndBob.waitFor(() -> server.server.getRoster("bob").stream()
                .noneMatch(i -> i.jid.startsWith("alice@") && (i.ask || i.to()))));
        // Checked once without waiting, after the status line above has already switched to
        // rejected.
        assertFalse(UserManager.getInstance().isMyFriend("bob"));
    }
}
