package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import app.im.AliceAndBob;
import app.im.ServerRule;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A received burn-after-reading text: shown once, then destroyed. */
@RunWith(RobolectricTestRunner.class)
public class BurnMsgViewActivityTest {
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
        accounts.logOut();
    }

    @Test
    public void aBurnMessageIsShownAndThenDestroyed() throws Exception {
        ChatMessage m = new ChatMessage();
        m.setUniqueId("burn-1");
        m.setType("text");
        m.setContent("read me once");
        m.setDir("recv_message");
        m.setDestroy("burn_after_read");
        m.setFrom("bob@im.local");
        m.setWith("bob@im.local");
        m.setChatType("single");
        m.setTimestamp(Long.toString(System.currentTimeMillis()));
        MessageManager.getInstance().saveIMMessage(m);

        // as the chat does when the message is tapped
        MessageManager.addOneMsgIntoTmp(m);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BurnMsgViewActivity.class);
        intent.putExtra("burn_message_left_or_right_tag", "left");
        intent.putExtra("burn_message_single_or_group_tag", "single");
        intent.putExtra("message.im.key", m.getUniqueId());
        BurnMsgViewActivity viewer = Robolectric.buildActivity(BurnMsgViewActivity.class, intent).setup().get();
        assertEquals("read me once", ((TextView) viewer.findViewById(app.im.R.id.preview_text)).getText().toString());

        viewer.findViewById(app.im.R.id.edit_delete_icon).performClick();
        ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId("burn-1");
        assertEquals("burned", stored.getReadStatus());
        assertEquals("", stored.getContent());
        assertTrue(stored.isHidden());
    }
}
