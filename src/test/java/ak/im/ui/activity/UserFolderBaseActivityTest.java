/*
 * Robolectric test that logs alice in against the test server, prepares the local database and the
 * managers, and sends one note to her own account so that exactly one recent chat exists. The test
 * then drives the folder page: it types a name, opens the chat chooser, picks the last row, saves
 * and submits, and reads the folder back from the config manager. setUp has to finish first,
 * because the chooser's last row is that single chat only when no other session exists.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.db.DataBaseHelper;
import ak.im.module.ChatMessage;
import ak.im.module.UserFolderItem;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.R;
import app.im.ServerRule;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import callback.TransformCallback;

/** A new chat folder with a chat in it is kept in the account's settings on the server. */
@RunWith(RobolectricTestRunner.class)
public class UserFolderBaseActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void logInWithOneChat() throws Exception {
        assertTrue(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
        AppConfigManager.getInstance().setUsername("alice");
        // The database helper has to be initialised before getDataBaseHelper can return it, and
        // every manager below is then handed that same helper.
        DataBaseHelper.initDBHelper(RuntimeEnvironment.getApplication(), "", "alice", 106);
        DataBaseHelper db = DataBaseHelper.getDataBaseHelper();
        UserManager.getInstance().initDbhelper(db);
        MessageManager.getInstance().init(RuntimeEnvironment.getApplication(), db);
        SessionManager.getInstance().init(db);
        AppConfigManager.getInstance().initDBHelper(db);
        // A note to the account's own cloud chat makes the one chat there is.
        ChatMessage note = new ChatMessage();
        note.setUniqueId("note-1");
        note.setType("text");
        note.setContent("to self");
        // Both callbacks count down, so the wait also ends when sending fails; the session count
        // checked afterwards is what proves the note arrived.
        CountDownLatch sent = new CountDownLatch(1);
        MessageManager.getInstance().newTransform(null, Collections.singletonList(note), null, new TransformCallback() {
            @Override
            public void onSuccess() {
                sent.countDown();
            }

            @Override
            public void onFailed() {
                sent.countDown();
            }
        }, new ArrayList<>(Collections.singletonList("alice@" + server.server.getDomain())), true, false, false, "test");
        // Ten seconds bounds the wait, and a false return fails setUp.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        assertEquals(1, SessionManager.getInstance().getRecentSession().size());
    }

    /**
     * Resetting the connection and destroying the helper leaves no login and no open database for
     * the next test, whose setUp builds both again.
     */
    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
        DataBaseHelper.destroy();
    }


    /**
     * Measures and lays out the view tree at exactly 480 by 800 pixels so the list has child views
     * to click; a RecyclerView that has not been laid out has none.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    @Test
    public void aFolderIsCreatedWithTheChosenChat() throws InterruptedException {
        // As the folder management page opens it to create a folder.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserFolderBaseActivity.class);
        intent.putExtra("purpose", 3);
        intent.putExtra("with", "");
        UserFolderBaseActivity activity = Robolectric.buildActivity(UserFolderBaseActivity.class, intent).setup().get();
        // The add button is polled until the page has wired its click listener, so the click is
        // not lost.
        assertTrue(waitFor(() -> activity.findViewById(R.id.btn_add_chat) != null && activity.findViewById(R.id.btn_add_chat).hasOnClickListeners()));
        ((EditText) activity.findViewById(R.id.text_input)).setText("Notes");
        activity.findViewById(R.id.btn_add_chat).performClick();

        assertTrue(waitFor(() -> {
            RecyclerView rows = activity.findViewById(R.id.show_list_view);
            // The kinds of chat come first, then the recent chats.
            return rows != null && rows.getAdapter() != null && rows.getAdapter().getItemCount() >= 3;
        }));
        RecyclerView rows = activity.findViewById(R.id.show_list_view);
        layout(activity.getWindow().getDecorView());
        // With at least three rows and a single session, the last row is the one recent chat that
        // setUp created.
        rows.getChildAt(rows.getAdapter().getItemCount() - 1).performClick();
        activity.findViewById(R.id.btn_save).performClick();

        assertTrue(waitFor(() -> activity.findViewById(R.id.btn_submit) != null && activity.findViewById(R.id.btn_submit).hasOnClickListeners()));
        activity.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitFor(activity::isFinishing));

        // Exactly one folder must exist. It must carry the typed name and hold only the session ID
        // generated from alice's own JID.
        assertEquals(1, AppConfigManager.getInstance().getUserFolderMap().size());
        UserFolderItem folder = AppConfigManager.getInstance().getUserFolderMap().values().iterator().next();
        assertEquals("Notes", folder.getName());
        assertEquals(Collections.singletonList(SessionManager.getInstance().generateSessionID("alice@" + server.server.getDomain())),
                new ArrayList<>(folder.getAddIncludedSession()));
    }
}
