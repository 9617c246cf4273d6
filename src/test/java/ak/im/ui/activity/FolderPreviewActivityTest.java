/*
 * Builds a folder message whose attachment is a plain zip holding notes.txt and a
 * password-protected secret.zip, and puts it among MessageManager's temporary messages. It then
 * opens the message in FolderPreviewActivity, as a chat would. Tapping secret.zip opens a second
 * FolderPreviewActivity for the inner archive, which asks for a password through
 * InputFilePassWordActivity. The test enters a wrong password, expects the prompt again with its
 * hint showing, then enters the right one and expects plan.txt listed. The listOf helper waits for
 * a row count and lays the list out; the enter helper checks one prompt and submits one password.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.db.DataBaseHelper;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.FolderPreviewItem;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.R;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A password-protected archive inside a received folder opens with its password only. */
@RunWith(RobolectricTestRunner.class)
public class FolderPreviewActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void logIn() {
        SignedIn.as("alice");
    }

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
        DataBaseHelper.destroy();
    }


    /** The folder message: an archive of notes.txt and secret.zip, which holds plan.txt under the password. */
    private static ChatMessage folderMessage(File dir) throws Exception {
        // plan.txt is the only file the inner archive protects.
        File plan = new File(dir, "plan.txt");
        java.nio.file.Files.write(plan.toPath(), "meet at noon".getBytes(StandardCharsets.UTF_8));
        File secret = new File(dir, "secret.zip");
        ZipParameters p = new ZipParameters();
        // zip4j standard zip encryption under the password "right", the one the test enters
        // second.
        p.setEncryptFiles(true);
        p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        p.setPassword("right");
        new ZipFile(secret).addFile(plan, p);
        File folder = new File(dir, "folder.zip");
        // The outer archive is written with java.util.zip and no password. Its entries are
        // notes.txt then secret.zip, the order the rows below are read in.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(folder))) {
            out.putNextEntry(new ZipEntry("notes.txt"));
            out.write("hello".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("secret.zip"));
            // secret.zip is stored whole as an entry, so the folder holds an archive inside an
            // archive.
            out.write(java.nio.file.Files.readAllBytes(secret.toPath()));
        }
        ChatMessage m = new ChatMessage();
        m.setUniqueId("folder-1");
        // From and with both set to bob make this a message received from bob in a single chat.
        m.setFrom("bob@im.local");
        m.setWith("bob@im.local");
        m.setChatType("single");
        Attachment att = new Attachment();
        // The "directory" type marks the attachment as a folder, and srcUri points at the local
        // zip.
        att.setAkcType("directory");
        att.setSrcUri(folder.getPath());
        m.setAttachment(att);
        return m;
    }

    private static RecyclerView listOf(FolderPreviewActivity activity, int count) throws InterruptedException {
        RecyclerView rv = activity.findViewById(R.id.rv);
        // The adapter can still be null while the archive loads, so it is checked before its
        // count.
        assertTrue(waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count));
        // Measuring and laying out at 480x800 makes the RecyclerView create its child rows.
        // Without it, getChildAt finds nothing.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    private static InputFilePassWordActivity enter(FolderPreviewActivity folder, String password, boolean wrongShown) throws InterruptedException {
        // The prompt is started after the previous step returns, so the test polls for it.
        assertTrue(waitFor(() -> shadowOf(folder).peekNextStartedActivity() != null));
        Intent ask = shadowOf(folder).getNextStartedActivity();
        assertEquals(InputFilePassWordActivity.class.getName(), ask.getComponent().getClassName());
        InputFilePassWordActivity input = Robolectric.buildActivity(InputFilePassWordActivity.class, ask).setup().get();
        // wrongShown is false for the first prompt and true for the one shown again after a
        // refusal, when the hint must be visible.
        assertEquals(wrongShown, input.findViewById(R.id.hintTV).getVisibility() == View.VISIBLE);
        ((EditText) input.findViewById(R.id.codeInput)).setText(password);
        input.findViewById(R.id.nextStep).performClick();
        return input;
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneOpensTheArchive() throws Exception {
        ChatMessage message = folderMessage(RuntimeEnvironment.getApplication().getCacheDir());
        // As the chat opens a downloaded folder.
        MessageManager.addOneMsgIntoTmp(message);
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), "ak.im.ui.activity.FolderPreviewActivity");
        intent.putExtra("message.im.key", message.getUniqueId());
        intent.putExtra("only_read", false);
        FolderPreviewActivity folder = Robolectric.buildActivity(FolderPreviewActivity.class, intent).setup().get();
        RecyclerView rv = listOf(folder, 2);
        // Child 1 is secret.zip, following the order in which the entries were written; the next
        // line confirms it.
        View secretRow = rv.getChildAt(1);
        assertEquals("secret.zip", ((FolderPreviewItem) secretRow.getTag()).getFileName());
        // Tapping an archive row starts another FolderPreviewActivity for that archive.
        secretRow.findViewById(R.id.file_view).performClick();

        Intent inner = shadowOf(folder).getNextStartedActivity();
        FolderPreviewActivity archive = Robolectric.buildActivity(FolderPreviewActivity.class, inner).setup().get();
        // The wrong password must bring the prompt back, and the next call checks it with the hint
        // shown.
        enter(archive, "wrong", false);
        enter(archive, "right", true);
        // After the right password the inner archive lists one file, plan.txt.
        RecyclerView files = listOf(archive, 1);
        assertEquals("plan.txt", ((FolderPreviewItem) files.getChildAt(0).getTag()).getFileName());
        // the unzip progress closes once the archive is open
        assertTrue(waitFor(() -> archive.findViewById(R.id.zip_layout).getVisibility() == View.GONE));
    }
}
