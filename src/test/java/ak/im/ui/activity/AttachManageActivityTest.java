/*
 * Goes from the single-chat settings to the chat's files page and downloads a file there. setUp
 * creates alice and bob through AliceAndBob and makes them friends. The test disconnects bob, has
 * ChatFiles send him a text file, logs the accounts out, and logs bob in. It waits for the one
 * message from alice, syncs contacts and opens SingleChatSettingActivity for alice. The files
 * entry must start AttachManageActivity, and tapping the single row's file view must set the
 * attachment's status to download and leave a file holding the sent bytes. tearDown turns secure
 * mode off before logging out.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.SecureMode;
import app.im.ServerRule;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The chat settings' "files" entry opens the chat's files page, where a tap downloads a received file. */
@RunWith(RobolectricTestRunner.class)
public class AttachManageActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;

    @Before
    public void logIn() throws Exception {
        accounts = new AliceAndBob(server);
        accounts.befriend();
    }

    @After
    public void tearDown() {
        SecureMode.off();
        accounts.logOut();
    }

    /**
     * The first stored message with alice; the test waits until exactly one exists, so get(0) is
     * the sent file.
     */
    private static ChatMessage received() {
        return MessageManager.getInstance().getMessagesWith("alice@im.local").get(0);
    }

    @Test
    public void aFileIsDownloadedFromTheChatsFiles() throws Exception {
        // Bob is offline during the send, so he gets the file only after his own login further
        // down.
        accounts.bob.disconnect();
        byte[] content = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        ChatFiles.sendToBob("minutes.txt", content).finish(); // leaves the key's security mode on, which the files page needs
        accounts.logOut();
        // The finally logs bob out even when an assertion fails, before tearDown runs.
        try {
            LoginHelper.logIn("bob");
            assertTrue(AliceAndBob.waitFor(() -> MessageManager.getInstance().getMessagesWith("alice@im.local").size() == 1));
            UserManager.getInstance().syncContactsFromRoster();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleChatSettingActivity.class);
            intent.putExtra("aim_user", "alice@im.local");
            SingleChatSettingActivity settings = Robolectric.buildActivity(SingleChatSettingActivity.class, intent).setup().get();
            settings.findViewById(app.im.R.id.file).performClick();
            Intent files = shadowOf(settings).getNextStartedActivity();
            assertEquals(AttachManageActivity.class.getName(), files.getComponent().getClassName());

            AttachManageActivity page = Robolectric.buildActivity(AttachManageActivity.class, files).setup().get();
            ListView list = page.findViewById(app.im.R.id.attach_list);
            assertTrue(AliceAndBob.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
            View row = list.getAdapter().getView(0, null, list);
            row.findViewById(app.im.R.id.file_view).performClick();
            // received() is read again on every poll, so a status stored later is seen.
            assertTrue(AliceAndBob.waitFor(() -> "download".equals(received().getAttachment().getFileStatus())));
            // The attachment's source URI is used as a filesystem path, and the bytes read from it
            // must equal those sent.
            assertArrayEquals(content, Files.readAllBytes(new File(received().getAttachment().getSrcUri()).toPath()));
        } finally {
            LoginHelper.logOut();
        }
    }
}
