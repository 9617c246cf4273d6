package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import app.im.AliceAndBob;
import app.im.ServerRule;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat settings' "files" entry opens the chat's files page, which lists the files of the chat. */
@RunWith(RobolectricTestRunner.class)
public class AttachManageActivityTest {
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
    public void theChatSettingsOpenTheChatsFiles() throws Exception {
        ChatMessage text = new ChatMessage();
        text.setWith("bob@im.local");
        text.setFrom("bob@im.local");
        text.setType("text");
        text.setContent("hi");
        text.setTimestamp("1000");
        MessageManager.getInstance().saveIMMessage(text);
        ChatMessage file = new ChatMessage();
        file.setWith("bob@im.local");
        file.setFrom("bob@im.local");
        file.setDir("recv_message");
        file.setType("file");
        file.setTimestamp("2000");
        Attachment att = new Attachment();
        att.setFilename("minutes.txt");
        att.setSize("7");
        file.setAttachment(att);
        MessageManager.getInstance().saveIMMessage(file);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleChatSettingActivity.class);
        intent.putExtra("aim_user", "bob@im.local");
        SingleChatSettingActivity settings = Robolectric.buildActivity(SingleChatSettingActivity.class, intent).setup().get();
        settings.findViewById(app.im.R.id.file).performClick();
        Intent files = shadowOf(settings).getNextStartedActivity();
        assertEquals(AttachManageActivity.class.getName(), files.getComponent().getClassName());

        AttachManageActivity page = Robolectric.buildActivity(AttachManageActivity.class, files).setup().get();
        ListView list = page.findViewById(app.im.R.id.attach_list);
        assertTrue(AliceAndBob.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        assertEquals("minutes.txt", ((ChatMessage) list.getAdapter().getItem(0)).getAttachment().getFilename());
    }
}
