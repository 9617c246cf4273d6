/*
 * Checks that tapping the picture next to a message bob sent opens his user page from alice's open
 * chat. The message's id finds its row in the recycler list. The intents started so far are
 * cleared first, so the one read after the tap is the tap's own.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.Reach;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The picture beside bob's message in alice's open chat opens his page. */
@RunWith(RobolectricTestRunner.class)
public class SenderPictureTest extends BurnInOpenChat {
    @Test
    public void bobsPictureBesideHisMessageOpensHisPage() throws Exception {
        Message hi = LoginHelper.chatMessage("alice@im.local", "text", "hi alice");
        bob.sendStanza(hi);
        String id = MessageManager.getStringProperty(hi, "message.prop.id");
        RecyclerView list = chat.findViewById(app.im.R.id.chat_message_list);
        assertTrue(AliceAndBob.waitFor(() -> pictureBeside(list, id) != null));
        // The loop pops every intent started before the tap, so the intent read after the tap is
        // the one the tap started.
        while (shadowOf(chat).getNextStartedActivity() != null) {
            // the screens started before the tap
        }
        Reach.tap(pictureBeside(list, id));
        Intent page = shadowOf(chat).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), page.getComponent().getClassName());
        // The page is expected to receive bob's bare address under "aim_user".
        assertEquals("bob@im.local", page.getStringExtra("aim_user"));
    }

    /** The sender's picture in the shown row of the message, or null. */
    private static View pictureBeside(RecyclerView list, String id) {
        Reach.frame();
        for (int i = 0; i < list.getChildCount(); i++) {
            View content = list.getChildAt(i).findViewById(app.im.R.id.views_chat_content);
            if (content != null && content.getTag() instanceof ChatMessage
                    && id.equals(((ChatMessage) content.getTag()).getUniqueId())) {
                return list.getChildAt(i).findViewById(app.im.R.id.views_chat_avatar);
            }
        }
        return null;
    }
}
