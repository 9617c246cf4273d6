package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.Attachment;
import ak.im.sdk.manager.MessageManager;
import app.im.AliceAndBob;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A burn-after-reading voice message from bob in alice's open chat, fetched on its first tap. */
@RunWith(RobolectricTestRunner.class)
public class BurnVoiceMessageTest extends BurnInOpenChat {
    /** The first tap fetches the voice; it stays listed, and the next tap opens it. */
    @Test
    public void aBurnVoiceMessageStaysListedOnceFetched() throws Exception {
        Attachment voice = new Attachment();
        voice.setFileUrl(server.server.files().store("voice.amr", new byte[]{1, 2, 3}));
        voice.setAudioLength(2);
        String id = burnFromBob("audio", voice.dumps(false));
        rowOf(id).performClick();
        assertTrue(AliceAndBob.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId(id).getAttachment().getSrcUri() != null));
        Thread.sleep(200); // the download's announcement reaches the open chat
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(rowOf(id));
        while (shadowOf(chat).getNextStartedActivity() != null) ; // the screens opened so far
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // a tap right after the first is taken for a double tap
        rowOf(id).performClick();
        assertEquals(BurnMsgViewActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }
}
