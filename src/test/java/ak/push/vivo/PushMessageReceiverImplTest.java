/*
 * Calls PushMessageReceiverImpl's click handler with a vivo notification message. Its params carry
 * a single chat type and a JSON body naming bob as the sender. The test then checks that
 * StartActivity was started and that IntentManager holds a chat intent for bob's full address on
 * the test server's domain, with the chat type set to single.
 */
package ak.push.vivo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.IntentManager;
import ak.im.ui.activity.StartActivity;
import app.im.ServerRule;

import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tapping a chat push before the app runs opens the app and keeps the chat to open after login. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageReceiverImplTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aTappedChatPushOpensTheAppForThatChat() {
        UPSNotificationMessage msg = new UPSNotificationMessage();
        msg.getParams().put("asim_message_type", "single_chat_message");
        // The sender is a bare user name; the chat intent is expected to hold it with the server's
        // domain added.
        msg.getParams().put("asim_message_body", "{\"sender\":\"bob\"}");
        new PushMessageReceiverImpl().onNotificationMessageClicked(RuntimeEnvironment.getApplication(), msg);

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
        IntentManager.ChatIntent chat = IntentManager.getSingleton().getCurrentChatIntent();
        assertEquals("bob@" + server.server.getDomain(), chat.data.get("aim_user"));
        assertEquals("single", chat.data.get("message.prop.chattype"));
    }
}
