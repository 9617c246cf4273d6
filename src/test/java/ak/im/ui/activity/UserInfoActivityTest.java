/*
 * Robolectric tests of a contact's page, reached from alice's main activity after LoginHelper has
 * made alice and bob friends and logged her in. openBob starts the page through the app's own
 * helper and builds whatever activity that call started, so each test works on the real intent.
 * The remark test also runs the edit screen and passes its result back by hand before polling the
 * server's roster. The other two tests check the intent that each button starts.
 */
package ak.im.ui.activity;

import app.im.AliceAndBob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.utils.GardeRexUtils;
import app.im.LoginHelper;
import app.im.R;
import app.im.Reach;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A contact's page: the remark set there reaches the server's roster. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private Activity main;

    @Before
    public void logIn() throws Exception {
        LoginHelper.makeFriends(server, "alice", "bob");
        // The contact page is started from this activity, so it must be set up before openBob
        // runs.
        main = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup().get();
    }

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    private UserInfoActivity openBob() {
        GardeRexUtils.startUserInfoActivity(main, "bob@" + server.server.getDomain());
        // getNextStartedActivity pops the intent recorded by the helper call above, and that
        // intent is built into a live activity here.
        return Robolectric.buildActivity(UserInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aRemarkSetOnAContactIsSavedOnTheServer() throws Exception {
        String bob = "bob@" + server.server.getDomain();
        UserInfoActivity info = openBob();
        // The remark row is polled until the page has wired its click listener, so the tap is not
        // lost.
        assertTrue(AliceAndBob.waitFor(() -> info.findViewById(R.id.ll_remark).hasOnClickListeners()));
        Reach.tap(info.findViewById(R.id.ll_remark));
        Intent modIntent = shadowOf(info).getNextStartedActivity();
        UserInfoModActivity mod = Robolectric.buildActivity(UserInfoModActivity.class, modIntent).setup().get();
        Reach.type(mod.findViewById(R.id.nicknameremark_input), "Bobby");
        Reach.tap(mod.findViewById(R.id.nicknameremark_cfm_btn));
        assertTrue(AliceAndBob.waitFor(mod::isFinishing));
        // Robolectric does not deliver a finished activity's result on its own, so the edit
        // screen's code and data are passed to the page here.
        shadowOf(info).receiveResult(modIntent, shadowOf(mod).getResultCode(), shadowOf(mod).getResultIntent());
        // The roster is polled until bob's entry carries the name Bobby, because the update
        // reaches the server asynchronously.
        assertTrue(AliceAndBob.waitFor(() -> server.server.getRoster("alice").stream()
                .anyMatch(i -> i.jid.equals(bob) && "Bobby".equals(i.name))));
    }

    @Test
    public void theContactsChatButtonOpensTheChatWithHim() {
        UserInfoActivity info = openBob();
        Reach.tap(info.findViewById(R.id.btn_chat));
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob@" + server.server.getDomain(), chat.getStringExtra("aim_user"));
    }

    @Test
    public void theMoreTextOpensHisMoreScreen() {
        UserInfoActivity info = openBob();
        Reach.tap(info.findViewById(R.id.more_btn));
        Intent more = shadowOf(info).getNextStartedActivity();
        assertEquals(MoreUserInfoActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("bob@" + server.server.getDomain(), more.getStringExtra("aim_user"));
    }
}
