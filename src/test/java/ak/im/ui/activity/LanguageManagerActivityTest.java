package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.settings.ChatSettingActivity;
import app.im.LoginHelper;
import app.im.R;
import app.im.ServerRule;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat settings open the language that received messages are translated into; the one picked is kept on the server. */
@RunWith(RobolectricTestRunner.class)
public class LanguageManagerActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    @Test
    public void aPickedLanguageIsKeptOnTheServer() throws Exception {
        pickFromTheChatSettings(1, "vi");
    }

    /** With no language picked yet, the first row is not taken for the picked one: a tap picks it. */
    @Test
    public void theFirstLanguageCanBePickedOnAFreshAccount() throws Exception {
        pickFromTheChatSettings(0, "en");
    }

    /** alice opens the languages from the chat settings and taps the row; the server keeps its code. */
    private void pickFromTheChatSettings(int row, String code) throws Exception {
        server.server.garderex().setSetting("translate_languages", "en:English,vi:Tiếng Việt");
        LoginHelper.logIn("alice");
        ChatSettingActivity chat = Robolectric.buildActivity(ChatSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatSettingActivity.class)).setup().get();
        chat.findViewById(R.id.translate_lan_setting).performClick();
        LanguageManagerActivity languages = Robolectric.buildActivity(LanguageManagerActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        RecyclerView rows = languages.findViewById(R.id.lan_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 1600);
        rows.getChildAt(row).performClick();
        assertTrue(waitFor(() -> languages.getLanDatas().get(row).status));
        assertEquals(0, UserManager.getInstance().refreshPrivateSettings());
        assertEquals(code, UserManager.getInstance().getPrivateSetting("rcv_translate_lan"));
    }
}
