/*
 * Drives one burn-after-reading text from bob through alice's open chat, which BurnInOpenChat sets
 * up. Tapping the row starts BurnMsgViewActivity, and its delete icon destroys the message.
 * Afterwards the stored copy is marked burned, emptied and hidden, and it no longer has a row in
 * the list.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A burn-after-reading text from bob, read in alice's open chat: shown once, then destroyed. */
@RunWith(RobolectricTestRunner.class)
public class BurnMsgViewActivityTest extends BurnInOpenChat {
    @Test
    public void aBurnMessageIsShownAndThenLeavesTheChat() throws Exception {
        String id = burnFromBob("text", "read me once");
        // Under Robolectric the tap only records the intent it starts, so the test builds the
        // viewer by hand from that intent.
        rowOf(id).performClick();
        BurnMsgViewActivity viewer = Robolectric.buildActivity(BurnMsgViewActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        assertEquals("read me once", ((TextView) viewer.findViewById(app.im.R.id.preview_text)).getText().toString());
        viewer.findViewById(app.im.R.id.edit_delete_icon).performClick();
        // Idling the main looper runs whatever the delete queued on the main thread, so this
        // happens before the stored message is read back.
        shadowOf(Looper.getMainLooper()).idle();
        ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId(id);
        assertEquals("burned", stored.getReadStatus());
        assertEquals("", stored.getContent());
        assertTrue(stored.isHidden());
        assertEquals(null, rowOf(id));
    }
}
