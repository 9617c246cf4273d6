/*
 * Signs in as alice, opens a web page activity on a blank page, and passes a file message with an
 * attachment straight to a CloudTransmitObserver built on that page. The test then expects two
 * results: the page starts MiYunClassifyActivity, and the server later holds a text from alice to
 * alice that names the file. The tearDown signs out so the next test starts with no account.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import app.im.AliceAndBob;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A file of a web page forwarded to the cloud drive lands in the account's own chat, and the drive's folders open. */
@RunWith(RobolectricTestRunner.class)
public class CloudTransmitTest {
    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        SignedIn.out();
    }

    @Test
    public void aFileForwardedToTheCloudIsKeptInTheAccountsOwnChat() throws Exception {
        // The sign-in comes before the page is built, and the later check reads the texts between
        // alice and alice.
        SignedIn.as("alice");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "about:blank")).setup().get();
        ChatMessage file = new ChatMessage();
        file.setUniqueId("web-file-1");
        file.setType("file");
        Attachment attachment = new Attachment();
        attachment.setKey("report-key");
        attachment.setFilename("report.pdf");
        file.setAttachment(attachment);
        // onNext is called by hand, as if the upload had just reported its message.
        new CloudTransmitObserver(page).onNext(file);
        assertEquals(MiYunClassifyActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The text reaches the server after onNext returns, so waitFor polls for it. The match is
        // on the file name, not the attachment key.
        assertTrue(AliceAndBob.waitFor(() -> server.server.garderex().textsBetween("alice", "alice").stream().anyMatch(t -> t.contains("report.pdf"))));
    }
}
