package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.NoticeDetailActivity;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Requests to join a group, from the README's start command: from the group's card to its owner, and the owner's answer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupJoinJobTest {
    @Before
    public void newPhone() {
        ak.application.AKApplication.privacyAgreeState = -1; // not agreed yet, as on a new phone
        ak.im.sdk.manager.AppConfigManager.getInstance().setServerSettings(null);
    }

    @After
    public void tearDown() {
        LoginHelper.logOut();
        SignedIn.out();
    }

    @Test
    public void aNonMemberAsksToJoinFromTheCardAndTheOwnerLetsHerIn() throws Throwable {
        AppStart start = new AppStart();
        start.run("", AppStart.SIGNED_IN + "bob:group=Hikers;click:tab_message_layout;tap:Bob;tap:[Contact card] Hikers;"
                + "click:request_join_group_btn;type:et_ver_tips=I am Alice;click:btn_send_ver_tips;bob:admit;back;click:tab_contacts_layout");
        assertTrue(start.activity instanceof MainActivity);
        List<View> shown = new ArrayList<>();
        AppStart.findText(start.activity.getWindow().getDecorView(), "Groups I joined(1)", shown);
        assertEquals(1, shown.size());
    }

    /** Carol asks to join alice's public group; its notice reaches alice, who accepts it there. */
    @Test
    public void theOwnerAcceptsARequestToJoinFromItsNotice() throws Throwable {
        AppStart start = new AppStart();
        start.run("", AppStart.SIGNED_IN + "click:more_btn;click:group_chat;tap:Bob;click:confirm_btn;click:chat_title_more;"
                + "click:groupchat_public_group_toggle_btn;carol:join=Alice, Bob;notification:Group notifications;click:btn_accept");
        assertTrue(start.activity instanceof NoticeDetailActivity);
        List<View> shown = new ArrayList<>();
        AppStart.findText(start.activity.getWindow().getDecorView(), "carol asked to join the group", shown);
        AppStart.findText(start.activity.getWindow().getDecorView(), "You accepted the request", shown); // once the server added her
        assertEquals(2, shown.size());
    }

    /** Carol, let in on her request, shows by her name among the group's members. */
    @Test
    public void aMemberLetInOnRequestShowsByName() throws Throwable {
        AppStart start = new AppStart();
        start.run("", AppStart.SIGNED_IN + "click:more_btn;click:group_chat;tap:Bob;click:confirm_btn;click:chat_title_more;"
                + "click:groupchat_public_group_toggle_btn;carol:join=Alice, Bob;notification:Group notifications;click:btn_accept;back");
        assertTrue(start.activity instanceof ak.im.ui.activity.GroupInfoActivity);
        List<View> shown = new ArrayList<>();
        AppStart.findText(start.activity.getWindow().getDecorView(), "Carol", shown);
        assertEquals(1, shown.size());
    }
}
