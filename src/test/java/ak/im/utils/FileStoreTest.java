/*
 * Uploads a small text file through FileUtil.uploadFile as alice. It then asks FileUtil for the
 * download address of the returned key, fetches the file with ImageUtil.getFileSrcFromUrl, and
 * compares the bytes. The upload is waited for with blockingFirst, and the progress callback
 * records the last byte count so the test can check that the whole file was reported. The flag
 * returned by getDownloadUrlByAtt is asserted and also passed on to the download call.
 */
package ak.im.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.module.AllUploadInfo;
import ak.im.module.Attachment;
import ak.im.module.UploadFileResult;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.ServerRule;

import android.util.Pair;

import com.asim.protobuf.Garderex;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import download.DownloadCallback;

/** A message's file goes up to the server's file store with an upload token and comes back by its key. */
@RunWith(RobolectricTestRunner.class)
public class FileStoreTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void logInAlice() {
        assertTrue(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
        AppConfigManager.getInstance().setUsername("alice");
    }

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
    }

    @Test
    public void anUploadedFileIsDownloadedByItsKey() throws Exception {
        byte[] content = "the file of a message".getBytes(StandardCharsets.UTF_8);
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        Files.write(source.toPath(), content);
        AllUploadInfo info = new AllUploadInfo();
        info.uploadFile = source;
        info.chatType = Garderex.ChatType.SingleChat;
        info.with = "bob@im.local";
        // Holds the last current value from onProcess; after the upload it must equal the file's
        // length.
        AtomicLong sent = new AtomicLong();
        // blockingFirst waits for the first upload result, so the checks below see a finished
        // upload.
        UploadFileResult uploaded = FileUtil.uploadFile("main", info, -1, false, false, new HashMap(), null,
                new task.UploadCallback() {
                    @Override
                    public void onFailure(Exception e) {
                    }

                    @Override
                    public void onProcess(long current, long total) {
                        sent.set(current);
                    }
                }).blockingFirst();
        assertEquals(content.length, uploaded.getmSize());
        assertEquals(content.length, sent.get());
        // The complete link is also the failure message, so a wrong link is printed if this check
        // fails.
        assertTrue(uploaded.getCompleteLink(), uploaded.getCompleteLink().contains("/download/"));

        Attachment attachment = new Attachment();
        // Only the key from the upload is set, so the download address is derived from the key
        // alone.
        attachment.setKey(uploaded.getmName());
        Pair<String, Boolean> where = FileUtil.getDownloadUrlByAtt(attachment, 1);
        assertTrue(where.second);
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in/note.txt.dltmp");
        AtomicBoolean ok = new AtomicBoolean();
        ImageUtil.getFileSrcFromUrl("", where.first, content.length, 5000, new DownloadCallback() {
            @Override
            public void receiveFileName(String fileName) {
            }

            @Override
            public boolean onRecvProgress(long current, long total, String name) {
                return false;
            }

            @Override
            public void onRecvResult(boolean success, String name, String message) {
                ok.set(success);
            }
        }, target.getPath(), AppConfigManager.getInstance().getAccessToken(), where.second);
        // ok is read as soon as the call returns, so this passes only if onRecvResult ran with
        // success before that.
        assertTrue(ok.get());
        // The bytes at the target path must match the uploaded content exactly.
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }
}
