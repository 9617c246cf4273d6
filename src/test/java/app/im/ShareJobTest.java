package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.ui.activity.ChatActivity;

import android.view.View;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Sharing into the app from another app's share sheet, from the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobTest {
    @Before
    public void newPhone() {
        ak.application.AKApplication.privacyAgreeState = -1; // not agreed yet, as on a new phone
        ak.im.sdk.manager.AppConfigManager.getInstance().setServerSettings(null);
    }

    @After
    public void tearDown() {
        LoginHelper.logOut();
        SignedIn.out();
    }

    private static boolean bobGot(AppStart start, String text) {
        return start.unread.get("bob").stream().map(Message::getBody).anyMatch(b -> b.contains(text));
    }

    /** In the secure mode a shared text and a shared file go to bob's chat, which shows both, and reach his phone. */
    @Test
    public void aSharedTextAndFileReachBobsChat() throws Throwable {
        AppStart start = new AppStart();
        start.run("", AppStart.SIGNED_IN + "bob:say=hello alice;share:Meeting at ten;tap:Bob;tap:OK;share:notes.txt;tap:Bob;tap:OK;"
                + "tap:Turn off the sleep lock;tap:Bob");
        assertTrue(start.activity instanceof ChatActivity);
        List<View> shown = new ArrayList<>();
        AppStart.findText(start.activity.getWindow().getDecorView(), "Meeting at ten", shown);
        AppStart.findText(start.activity.getWindow().getDecorView(), "[File] notes.txt (22B)", shown);
        assertEquals(2, shown.size());
        assertTrue(bobGot(start, "Meeting at ten"));
        assertTrue(bobGot(start, "/download/notes.txt")); // the file, on the server for bob to download
    }

    /** Without the secure mode the app asks for it. */
    @Test
    public void aShareOutsideTheSecureModeAsksForIt() throws Throwable {
        new AppStart().run("", AppStart.LOGIN + "share:Meeting at ten");
        assertEquals("Turn on secure mode before sharing", ShadowToast.getTextOfLatestToast());
    }

    /** A feedback operator's share picks the feedback chat in the list's choice mode, and reaches its writer. */
    @Test
    public void anOperatorSharesIntoAFeedbackChat() throws Throwable {
        AppStart start = new AppStart();
        start.run("feedback=true,feedback_master=true", "bob:feedback=The app is slow;" + AppStart.SIGNED_IN.replace("=alice;", "=operator;")
                + "share:Meeting at ten;tap:Feedback (1);tap:Bob");
        assertTrue(bobGot(start, "Meeting at ten"));
    }
}
