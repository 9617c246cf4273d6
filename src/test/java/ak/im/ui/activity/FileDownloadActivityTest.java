/*
 * Covers the downloads page reached from settings. Before each test AliceAndBob sets up two
 * befriended accounts; after it, secure mode is switched off and the accounts log out. The first
 * test sends bob a file and saves it through the chat's "save as" action. It then follows the
 * settings row's new-download count, the listed row, the saved copy on disk and its removal by
 * long-press delete. The second test saves an attachment directly through GardeRexUtils and
 * empties the list, the records and the folder with delete-all. Both tests reach the page through
 * openFrom.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.WebFileDownloadModel;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.settings.SettingsActivity;
import ak.im.utils.FileUtil;
import ak.im.utils.GardeRexUtils;
import app.im.AliceAndBob;
import app.im.R;
import app.im.SecureMode;
import app.im.ServerRule;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** A chat file saved with "save as" is listed among the downloads, and deleting it there removes the saved copy. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;

    @Before
    public void logIn() throws Exception {
        accounts = new AliceAndBob(server);
        // Making the accounts friends lets the first test send its file to bob.
        accounts.befriend();
    }

    @After
    public void tearDown() {
        SecureMode.off();
        accounts.logOut();
    }

    /** Taps the settings' downloads row, then the page of the finished downloads. */
    private static FileDownloadActivity openFrom(SettingsActivity settings) {
        // The row's click starts FileDownloadActivity, and that intent builds it.
        settings.findViewById(app.im.R.id.settings_downloads).performClick();
        FileDownloadActivity downloads = Robolectric.buildActivity(FileDownloadActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // ll_tab2 switches to the tab of finished downloads, whose fragment callers then read as
        // tab2Fragment.
        downloads.findViewById(app.im.R.id.ll_tab2).performClick();
        return downloads;
    }

    @Test
    public void aSavedFileIsListedAndDeletedFromTheDownloads() throws Exception {
        // Granted before the save, since the save writes a copy of the file to storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = ChatFiles.sendToBob("minutes.txt", "minutes".getBytes(StandardCharsets.UTF_8));
        // The message at index 0 is the file just sent to bob.
        ChatMessage sent = MessageManager.getInstance().getMessagesWith("bob@im.local").get(0);
        // Calls the long-click handler directly, as the message menu would, with the message list
        // as the clicked view.
        chat.onLongClickMenuItem(sent, new MsgLongClickMenuItem(10, "save as"), chat.findViewById(app.im.R.id.chat_message_list));

        // the settings' row counts the new download, and no longer once the downloads were seen
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        TextView entry = settings.get().findViewById(app.im.R.id.settings_downloads);
        // Once the save registers, the row reads settings_downloads_new formatted with 1.
        assertTrue(AliceAndBob.waitFor(() -> settings.get().getString(app.im.R.string.settings_downloads_new, 1).equals(entry.getText().toString())));
        FileDownloadActivity downloads = openFrom(settings.get());
        // The fragment's root view has the RecyclerView as its first child.
        RecyclerView list = (RecyclerView) ((android.view.ViewGroup) downloads.tab2Fragment.getView()).getChildAt(0);
        assertTrue(AliceAndBob.waitFor(() -> list.getAdapter().getItemCount() == 1));
        // The list isn't laid out, so a holder of view type 0 is created and bound to position 0
        // by hand.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("minutes.txt", ((TextView) row.itemView.findViewById(app.im.R.id.views_download_name)).getText().toString());
        // The bound row is tagged with its WebFileDownloadModel, whose localPath names the saved
        // copy.
        File saved = new File(((WebFileDownloadModel) row.itemView.getTag()).localPath);
        assertTrue(saved.exists());
        // Pausing and resuming settings makes it read the count again. Since the downloads have
        // been seen, the plain label returns.
        settings.pause().resume();
        assertTrue(AliceAndBob.waitFor(() -> settings.get().getString(app.im.R.string.settings_downloads).equals(entry.getText().toString())));

        // A long press asks whether to delete the row, and the dialog's positive button confirms.
        row.itemView.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive).performClick();
        assertTrue(AliceAndBob.waitFor(() -> list.getAdapter().getItemCount() == 0));
        assertFalse(saved.exists());
        // An empty list is hidden rather than shown empty.
        assertEquals(View.GONE, list.getVisibility());
    }
    /** "Delete all" from the title menu empties the list, the records and the download folder. */
    @Test
    public void deleteAllEmptiesTheDownloads() throws Exception {
        // The source file sits in the cache directory, and the save must copy it into the download
        // path under the same name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        ChatMessage message = new ChatMessage();
        message.setUniqueId("saved-1");
        Attachment att = new Attachment();
        att.setSrcUri(file.getPath());
        message.setAttachment(att);
        // The message carries only a unique id and an attachment source, which is enough for the
        // save.
        GardeRexUtils.saveAsMsgAttachment(message);
        File saved = new File(FileUtil.getDownloadPath(RuntimeEnvironment.getApplication()), "notes.txt");
        assertTrue(saved.exists());

        FileDownloadActivity downloads = openFrom(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        RecyclerView list = (RecyclerView) ((android.view.ViewGroup) downloads.tab2Fragment.getView()).getChildAt(0);
        assertTrue(AliceAndBob.waitFor(() -> list.getAdapter().getItemCount() == 1));
        // iv_other_op opens the delete-all confirmation.
        downloads.findViewById(app.im.R.id.iv_other_op).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive).performClick();
        assertTrue(AliceAndBob.waitFor(() -> list.getAdapter().getItemCount() == 0));
        assertFalse(saved.exists());
        // blockingFirst takes the first list of stored records. An empty list shows that
        // delete-all removed the records as well as the files.
        List<WebFileDownloadModel> left = DownloadFileManager.getInstance().loadDownload().blockingFirst();
        assertTrue(left.isEmpty());
    }
}
