/*
 * Drives the app with AppStart's step script: signed in, bob says hi and a group is made with him,
 * then a folder named Work holding only bob's chat is saved and opened. The test then searches the
 * chats list for the rows it shows.
 */
package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.ui.activity.MainActivity;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** A chat folder, from the README's start command: made on the chats page with bob's chat, it shows that chat only. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatFolderJobTest {
    @Test
    public void aFolderHoldingBobsChatShowsItAlone() throws Throwable {
        AppStart start = new AppStart();
        // The group made first gives the chats page a second chat, so the folder has one to leave
        // out.
        start.run("", AppStart.SIGNED_IN + "bob:say=hi;click:more_btn;click:group_chat;tap:Bob;click:confirm_btn;back;"
                + "click:tab_message_layout;tap:Chat folders;tap:New folder;type:text_input=Work;click:btn_add_chat;"
                + "type:edit_filter=Bob;tap:Bob;click:btn_save;click:btn_submit;back;tap:Work");
        assertTrue(start.activity instanceof MainActivity);
        View chats = start.activity.findViewById(R.id.session_list);
        List<View> shown = new ArrayList<>();
        AppStart.findText(chats, "Bob", shown);
        // One match means bob's chat is listed once, inside the folder's view.
        assertEquals(1, shown.size());
        // The list is cleared because findText adds to it and does not empty it.
        shown.clear();
        AppStart.findText(chats, "Alice, Bob", shown);
        assertEquals(0, shown.size());
    }
}
