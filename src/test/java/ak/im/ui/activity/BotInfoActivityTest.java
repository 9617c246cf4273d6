/*
 * Exercises the bot info screen against a service account added to the server. setUp registers the
 * helper bot, signs in as alice and initialises BotManager before any screen is built. The test
 * waits for the bot's nick to load and taps btn_x to follow. It checks that the follow survives a
 * local removal and resync, then taps btn_x again, which this time starts ChatActivity. Finally it
 * confirms that a sent text reaches the server's log between alice and the bot's address.
 */
package ak.im.ui.activity;

import app.im.AliceAndBob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.BotManager;
import app.im.R;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.asim.protobuf.Garderex;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bot info screen loads a bot from the server, follows it, then opens its chat, where a message reaches the bot. */
@RunWith(RobolectricTestRunner.class)
public class BotInfoActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() {
        server.server.garderex().addServiceAccount("bot", Garderex.ServiceAccountInfo.newBuilder()
                .setName("helper").setNick("Helper").setId("b1").setDescription("Answers questions").setIsPublic(true).build());
        SignedIn.as("alice");
        BotManager.getSingleton().init();
    }

    @After
    public void tearDown() {
        SignedIn.out();
    }

    @Test
    public void aBotIsFollowedAndChattedWith() throws Exception {
        // as GardeRexUtils.startBotInfoActivity builds it
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), "ak.im.ui.activity.BotInfoActivity");
        // The extra key is used as it stands; its value is the bot's name, the same name the
        // server account was added under.
        intent.putExtra("40AD75F28615AD86", "helper");
        BotInfoActivity activity = Robolectric.buildActivity(BotInfoActivity.class, intent).setup().get();
        TextView name = activity.findViewById(R.id.tv_bot_name);
        // The screen shows the nick it loaded from the server, so a match shows the load has
        // finished.
        assertTrue(AliceAndBob.waitFor(() -> "Helper".contentEquals(name.getText())));

        // The same button follows the bot here and opens the chat on the second tap, once the bot
        // is followed.
        activity.findViewById(R.id.btn_x).performClick();
        assertTrue(AliceAndBob.waitFor(() -> BotManager.getSingleton().isFollowBot("helper")));
        // Dropping the bot from the local map and resyncing shows the follow is read back from the
        // server rather than only held in memory; syncFollowed is expected to return 0.
        BotManager.getSingleton().removeBotFromMap("helper");
        assertEquals(0, BotManager.getSingleton().syncFollowed());
        assertTrue("the server keeps the follow", BotManager.getSingleton().isFollowBot("helper"));

        activity.findViewById(R.id.btn_x).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("ak.im.ui.activity.ChatActivity", chat.getComponent().getClassName());
        assertEquals("bot", chat.getStringExtra("message.prop.chattype"));
        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        // The chat partner is bot_ plus the bot's name at im.local, the same pair the server's
        // text log is read with below.
        assertEquals("bot_helper@im.local", chatScreen.getWith());
        ((EditText) chatScreen.findViewById(R.id.chat_content)).setText("what time is it?");
        chatScreen.findViewById(R.id.chat_normal_sendbtn).performClick();
        assertTrue(AliceAndBob.waitFor(() -> server.server.garderex().textsBetween("alice", "bot_helper").contains("what time is it?")));
    }
}
