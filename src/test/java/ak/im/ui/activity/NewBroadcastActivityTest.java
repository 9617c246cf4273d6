/*
 * Sends broadcasts from alice's app and receives them on bob's own XMPP connection to the test
 * server. setUp makes the two users friends, signs alice in and logs bob in; each test adds a
 * listener that queues bob's incoming messages, turns secure mode on, drives a broadcast screen,
 * and then waits on the queue. The tests cover text typed on the screen, a recipient chosen
 * through the Broadcast messages page and its user picker, and a video clip recorded through the
 * record screen. tearDown turns secure mode off, disconnects bob and signs alice out.
 */
package ak.im.ui.activity;

import app.im.AliceAndBob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.User;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import app.im.LoginHelper;
import app.im.NewMediaRecordActivity;
import app.im.R;
import app.im.SecureMode;
import app.im.ServerRule;
import app.im.SignedIn;
import app.im.Reach;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** A broadcast typed on the new broadcast screen reaches each chosen user. */
@RunWith(RobolectricTestRunner.class)
public class NewBroadcastActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Bob's separate client, the receiving end that every test reads messages from.
     */
    private XMPPTCPConnection bob;

    @Before
    public void setUp() throws Exception {
        // The friendship is set up before alice signs in, so her session starts with bob as a
        // contact.
        LoginHelper.makeFriends(server, "alice", "bob");
        SignedIn.as("alice");
        // Connects over loopback to the rule's server port with transport security disabled and
        // resource "phone", so bob is a second client beside the app.
        bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server.server.getDomain()).setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(server.server.getPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword("bob", ServerRule.PASSWORD).setResource("phone").build());
        bob.connect();
        bob.login();
    }

    @After
    public void tearDown() {
        SecureMode.off();
        // bob stays null if setUp failed before the connection was built, so the disconnect is
        // guarded.
        if (bob != null) bob.disconnect();
        SignedIn.out();
    }

    @Test
    public void aBroadcastReachesTheChosenUser() throws Exception {
        // offer on a full queue of 4 returns false and drops the message rather than blocking
        // Smack's listener thread.
        BlockingQueue<Message> toBob = new ArrayBlockingQueue<>(4);
        bob.addAsyncStanzaListener(s -> toBob.offer((Message) s), StanzaTypeFilter.MESSAGE);
        SecureMode.on(); // the broadcast's input shows only in the key's security mode
        // as BroadcastMessageActivity starts it with the users picked
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), "ak.im.ui.activity.NewBroadcastActivity");
        // The recipients arrive as a list of JIDs under "aim_user_list"; here the list holds bob
        // alone.
        intent.putStringArrayListExtra("aim_user_list", new ArrayList<>(Collections.singletonList("bob@im.local")));
        NewBroadcastActivity activity = Robolectric.buildActivity(NewBroadcastActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.chat_content)).setText("meeting at ten");
        activity.findViewById(R.id.chat_normal_sendbtn).performClick();

        Message received = null;
        // waitFor's result is not checked here; the loop only ends once a message is polled or
        // after 200 rounds, and a null received then fails the next assert.
        for (int i = 0; i < 200 && received == null; i++) {
            AliceAndBob.waitFor(() -> !toBob.isEmpty());
            received = toBob.poll();
        }
        assertNotNull(received);
        assertEquals("meeting at ten", received.getBody());
        // Besides the body, the message carries the message-type property "text", read with
        // MessageManager's property helper.
        assertEquals("text", MessageManager.getStringProperty(received, "message.prop.im.msgtype"));
    }

    /** Me -> Broadcast messages -> new: the contact picked there is the broadcast's recipient. */
    @Test
    public void aBroadcastReachesTheContactPickedForIt() throws Exception {
        // The contacts are synced from the roster before the picker reads them, and this call must
        // return 0.
        assertEquals(0, UserManager.getInstance().syncContactsFromRoster()); // as the login syncs them
        BlockingQueue<Message> toBob = new ArrayBlockingQueue<>(4);
        bob.addAsyncStanzaListener(s -> toBob.offer((Message) s), StanzaTypeFilter.MESSAGE);
        SecureMode.on();
        // as the Me page opens it
        ActivityController<BroadcastMessageActivity> page = Robolectric.buildActivity(BroadcastMessageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BroadcastMessageActivity.class)).setup();
        BroadcastMessageActivity broadcasts = page.get();
        Reach.tap(broadcasts.findViewById(R.id.btn_new_broadcast));
        ShadowActivity.IntentForResult pick = shadowOf(broadcasts).getNextStartedActivityForResult();
        // The picker is built from the intent the broadcast page started for a result, so it opens
        // in the mode that page requests.
        UserListActivity picker = Robolectric.buildActivity(UserListActivity.class, pick.intent).setup().get();
        ListView users = picker.findViewById(R.id.contacts_list);
        int bobRow = -1;
        // Rows that are not User items are skipped; bobRow keeps the last row whose user name is
        // "bob" and stays -1 if none matches.
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            if (users.getAdapter().getItem(i) instanceof User && "bob".equals(((User) users.getAdapter().getItem(i)).getName())) bobRow = i;
        }
        Reach.tapRow(users, bobRow);
        Reach.tap(picker.findViewById(R.id.confirm_btn));
        // The picker's result is handed back to the broadcast page by hand, which then starts the
        // new-broadcast screen read on the next line.
        shadowOf(broadcasts).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        NewBroadcastActivity activity = Robolectric.buildActivity(NewBroadcastActivity.class, shadowOf(broadcasts).getNextStartedActivity()).setup().get();
        // The recipient is shown by display name, "Bob", not by the user name "bob" that was
        // matched in the list.
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.tv_broadcast_targets_content)).getText().toString());
        Reach.type(activity.findViewById(R.id.chat_content), "lunch at noon");
        Reach.tap(activity.findViewById(R.id.chat_normal_sendbtn));
        assertTrue(AliceAndBob.waitFor(() -> toBob.stream().anyMatch(m -> "lunch at noon".equals(m.getBody()))));
        page.pause().resume(); // back on the list, its day above the broadcast sent
        RecyclerView sent = broadcasts.findViewById(R.id.mRVApprovalNotification);
        // Two rows are expected, the day heading and the one broadcast; Reach.frame is called
        // before each count.
        assertTrue(AliceAndBob.waitFor(() -> { Reach.frame(); return sent.getChildCount() == 2; }));
        // The heading is compared with today's date formatted as year-month-day in the default
        // locale, so the test relies on the broadcast being listed under the day it was sent.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertEquals(today, ((TextView) Reach.shown(sent.getChildAt(0).findViewById(R.id.views_broadcast_time))).getText().toString());
        // the record names bob as the chats list does, and shows what was sent
        assertEquals("To 1: Bob", ((TextView) Reach.shown(sent.getChildAt(1).findViewById(R.id.views_broadcast_targets))).getText().toString());
        assertEquals("lunch at noon", ((TextView) Reach.shown(sent.getChildAt(1).findViewById(R.id.views_broadcast_content))).getText().toString());
    }

    /**
     * The video test goes through the record screen and checks that bob receives a message typed
     * "video".
     */
    @Test
    public void theVideoButtonRecordsAClipThatIsBroadcast() throws Exception {
        BlockingQueue<Message> toBob = new ArrayBlockingQueue<>(4);
        bob.addAsyncStanzaListener(s -> toBob.offer((Message) s), StanzaTypeFilter.MESSAGE);
        SecureMode.on(); // the broadcast takes the clip only in the key's security mode
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), "ak.im.ui.activity.NewBroadcastActivity");
        intent.putStringArrayListExtra("aim_user_list", new ArrayList<>(Collections.singletonList("bob@im.local")));
        NewBroadcastActivity activity = Robolectric.buildActivity(NewBroadcastActivity.class, intent).setup().get();
        activity.findViewById(R.id.video_sml_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 14 is the request code the broadcast screen uses when starting the recorder, and the one
        // its result handling reads.
        assertEquals(14, started.requestCode);
        NewMediaRecordActivity recorder = Robolectric.buildActivity(NewMediaRecordActivity.class, started.intent).setup().get();
        // the preview's surface, which a drawn window gives the texture view (the host draws none);
        // Robolectric's MediaRecorder then records, though it writes no frames
        ((TextureView) recorder.findViewById(R.id.texture)).setSurfaceTexture(new SurfaceTexture(false));
        recorder.findViewById(R.id.record_switch).performClick();
        TextView time = recorder.findViewById(R.id.record_time);
        // The timer must reach "00:02" before stopping, so the clip has recorded for that long by
        // the screen's own clock.
        assertTrue(AliceAndBob.waitFor(() -> "00:02".equals(time.getText().toString())));
        recorder.findViewById(R.id.recordStop).performClick();
        recorder.findViewById(R.id.send_switch).performClick();
        assertTrue(AliceAndBob.waitFor(recorder::isFinishing));

        // what NewBroadcastActivity.onActivityResult reads for request 14
        Intent clip = shadowOf(recorder).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // The returned path must match the recorder's own path, and the thumbnail extra must name
        // a file that exists.
        assertEquals(recorder.getPath(), clip.getStringExtra("video_path_key"));
        assertTrue(new File(clip.getStringExtra("video_thumb_key")).isFile());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, clip);
        // Only the message type is checked, since Robolectric's recorder writes no frames and the
        // clip has no real content.
        assertTrue(AliceAndBob.waitFor(() -> toBob.stream().anyMatch(m -> "video".equals(MessageManager.getStringProperty(m, "message.prop.im.msgtype")))));
    }
}
