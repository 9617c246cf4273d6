package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.ui.activity.ChatActivity;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The README's start command, as a new user runs it from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * The README's secure chat run, where the Contacts page's "Bob" is tapped while bob's chat, on
     * the Chats page out of the window, shows "Bob" too; then a long press on bob's text and its
     * menu's "Delete", and a tap on the send button, which a sent text hides.
     */
    @Test
    public void theSecureChatRunAnswersBobAndAStepOnAViewOutOfReachFailsWithItsId() throws Throwable {
        AppStart start = new AppStart();
        try {
            start.run("", "click:tvAgree;type:accountInput=alice;type:codeInput=secret;click:btn_login;tap:Turn off the sleep lock;"
                    + "click:tab_mine_layout;click:ll_start_settings;click:settings_security;tap:Address: C0:4B:00:00:00:01;"
                    + "click:abkey_bind;key;tap:Yes;back;back;back;bob:say=hello alice;click:tab_message_layout;"
                    + "click:tab_contacts_layout;tap:Contacts (1);tap:Bob;back;click:tab_message_layout;tap:Bob;"
                    + "type:chat_content=hello bob;click:chat_normal_sendbtn;hold:hello alice;tap:Delete;click:chat_normal_sendbtn");
            throw new AssertionError("the last step acted on a hidden view");
        } catch (IllegalStateException e) {
            assertEquals("view chat_normal_sendbtn is not shown on ChatActivity: a user can't reach it", e.getMessage());
        }
        assertTrue(start.activity instanceof ChatActivity);
        assertEquals("[hello alice, hello bob]", start.server.server.garderex().textsBetween("alice", "bob").toString());
        List<View> shown = new ArrayList<>();
        AppStart.findText(start.activity.getWindow().getDecorView(), "hello alice", shown);
        assertEquals(0, shown.size());
    }
}
