/*
 * Checks that submitting the feedback screen sends the typed text and an upload of the logs to the
 * server. Before each test the log files are set up and alice logs in through
 * XMPPConnectionManager. The test then opens FeedBackActivity, types a description, clicks submit,
 * waits for the screen to finish with the success toast, and reads back the server's record of
 * that feedback.
 */
package app.im;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.application.AKApplication;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Feedback goes to the server with the uploaded logs. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void logIn() {
        // The start screen sets up the log files before the login.
        AKApplication.initAkLogUtil();
        // The login must succeed before the screen opens; the username set next is the value the
        // test later expects in the feedback's username field.
        assertTrue(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
        AppConfigManager.getInstance().setUsername("alice");
    }

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
    }


    @Test
    public void feedbackIsSentWithTheLogs() throws InterruptedException {
        // As the settings screen opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedBackActivity.class);
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.contentInput)).setText("The chat list is slow");
        activity.findViewById(R.id.btn).performClick();
        // waitFor polls until the screen finishes; a false result, meaning the screen never
        // finished, fails here.
        assertTrue(waitFor(activity::isFinishing));
        assertEquals(activity.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());

        assertEquals(1, server.server.files().feedbacks().size());
        Map<String, String> sent = server.server.files().feedbacks().get(0);
        assertEquals("alice", sent.get("username"));
        assertEquals("The chat list is slow", sent.get("describe"));
        String url = sent.get("fileurl");
        // The stored file is looked up by the URL's last path segment, e.g. a fileurl ending in
        // /files/k1 is looked up as k1; a null result means the logs were not uploaded.
        assertNotNull(server.server.files().file(url.substring(url.lastIndexOf('/') + 1)));
    }
}
