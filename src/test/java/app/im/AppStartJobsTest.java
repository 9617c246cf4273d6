package app.im;

import static app.im.AppStart.LOGIN;
import static app.im.AppStart.SIGNED_IN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.application.AKApplication;
import ak.im.ui.activity.AddBoxActivity;
import ak.im.ui.activity.ApprovalNotificationActivity;
import ak.im.ui.activity.BoxTalkCheckMasterActivity;
import ak.im.ui.activity.FeedSessionListActivity;
import ak.im.ui.activity.InviteCodeActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.ProfileActivity;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Jobs run from the README's start command, as a new user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartJobsTest {
    private static final String LOGIN = "click:tvAgree;type:accountInput=alice;type:codeInput=secret;click:btn_login;tap:Turn off the sleep lock;";
    private static final String SECURE = LOGIN + "click:tab_mine_layout;click:ll_start_settings;click:settings_security;"
            + "tap:Address: C0:4B:00:00:00:01;click:abkey_bind;key;tap:Yes;back;back;back;";
    private static final String CHANNEL = "click:tab_contacts_layout;tap:Channels;click:iv_title_search;type:search_activity_input=c1;wait:2;"
            + "tap:Search \"c1\";wait:2;tap:News;"; // the server's channel's page, found by its id
    private static final String FEEDBACK = "bob:feedback=The app is slow;click:tvAgree;type:accountInput=operator;type:codeInput=secret;"
            + "click:btn_login;tap:Turn off the sleep lock;click:tab_message_layout;tap:Feedback (1);"; // the operator opens bob's

    @Before
    public void newPhone() {
        AKApplication.privacyAgreeState = -1; // not agreed yet, as on a new phone
        ak.im.sdk.manager.AppConfigManager.getInstance().setServerSettings(null); // nor another server's settings
    }

    @After
    public void tearDown() {
        LoginHelper.logOut();
        SignedIn.out();
    }

    private static boolean shows(AppStart start, String text) {
        List<View> found = new ArrayList<>();
        AppStart.findText(start.activity.getWindow().getDecorView(), text, found);
        return found.stream().anyMatch(View::isShown);
    }

    /** Alice, who has no picture, opens her invite code from the Me page and shares it. */
    @Test
    public void anInviteCodeOfAnAccountWithoutAPictureIsShared() throws Throwable {
        AppStart start = new AppStart();
        start.run("", LOGIN + "click:tab_mine_layout;click:tv_share_akchat;click:btn_share");
        assertTrue(start.activity instanceof InviteCodeActivity);
        assertTrue(shows(start, "demo")); // the server the code leads to
        assertEquals(Intent.ACTION_CHOOSER, start.outside.getAction());
    }

    /** The department picked from the server's organisation and the duty typed show on the profile once saved. */
    @Test
    public void theSavedDepartmentAndDutyShowOnTheProfile() throws Throwable {
        AppStart start = new AppStart();
        start.run("organization=true", LOGIN + "click:tab_mine_layout;click:ll_head;click:layout_org;click:select_organization_txt;tap:Sales;"
                + "type:duty_txt=Engineer;click:input_cfm_btn");
        assertTrue(start.activity instanceof ProfileActivity);
        assertEquals("1", start.server.server.garderex().publicField("alice", 20));
        assertTrue(shows(start, "Sales"));
        assertTrue(shows(start, "Engineer"));
    }

    /** Bob's approval reaches alice among the chats as the workflow's notices, where she rejects it. */
    @Test
    public void theApproverRejectsFromTheApprovalNotices() throws Throwable {
        AppStart start = new AppStart();
        start.run("workspace=true", SIGNED_IN + "bob:ask=A cold;click:tab_message_layout;tap:Approval notices;tap:Reject;"
                + "type:mETReason=Too many;click:btnReject");
        assertTrue(start.activity instanceof ApprovalNotificationActivity);
        assertEquals("rejected", start.server.server.files().workflows().statusOf("wf1"));
    }

    /** Carol's friend request, sent while alice is offline, reaches her as a notification once she logs in; alice accepts and carol is among her contacts, with bob, on the contacts tab's first screen. */
    @Test
    public void aFriendRequestIsAcceptedFromItsNotice() throws Throwable {
        AppStart start = new AppStart();
        start.run("", "carol:befriend=Hi, I am Carol;" + LOGIN + "notification:Friend requests;click:btn_accept;back;"
                + "click:tab_contacts_layout;tap:Contacts (2)");
        assertTrue(start.activity instanceof MainActivity);
        assertTrue(inWindow(start, "Bob") && inWindow(start, "Carol")); // one row each, both on the first screen
        assertTrue(start.server.server.getRoster("alice").stream().anyMatch(i -> i.jid.startsWith("carol@") && "both".equals(i.subscription)));
    }

    /** Once carol's request is accepted, she shows in the member picker at once, and bob still shows by his nickname (no one named him otherwise). */
    @Test
    public void contactsKeepTheirNicknamesOnceAFriendIsAdded() throws Throwable {
        AppStart start = new AppStart();
        start.run("", "carol:befriend=Hi, I am Carol;" + LOGIN + "notification:Friend requests;click:btn_accept;back;"
                + "click:more_btn;click:group_chat;tap:Bob");
        assertTrue(start.activity instanceof ak.im.ui.activity.UserListActivity);
        assertTrue(shows(start, "Bob"));
        assertTrue(shows(start, "Carol"));
    }

    /** The server's bot, found by the bots' search and followed from its page, is then offered to open. */
    @Test
    public void aFollowedBotsPageOffersToOpenIt() throws Throwable {
        AppStart start = new AppStart();
        start.run("bot=true", LOGIN + "click:tab_contacts_layout;click:rl_bot;tap:Search;type:search_activity_input=helper;"
                + "tap:Search \"helper\";tap:Helper;click:btn_x");
        assertTrue(start.activity instanceof ak.im.ui.activity.BotInfoActivity);
        assertTrue(shows(start, "Open bot"));
    }

    /** The server's channel, found by its id, shows the server's article among its past articles. */
    @Test
    public void aChannelsPastArticlesShowTheServersArticle() throws Throwable {
        AppStart start = new AppStart();
        start.run("channel=true", LOGIN + CHANNEL + "tap:Past articles");
        assertTrue(start.activity instanceof ak.im.ui.activity.ArticleListActivity);
        assertTrue(shows(start, "Rain tomorrow"));
    }

    /** The server's channel, followed from its page, is then offered to open. */
    @Test
    public void aFollowedChannelsPageOffersToOpenIt() throws Throwable {
        AppStart start = new AppStart();
        start.run("channel=true", LOGIN + CHANNEL + "click:btn_x");
        assertTrue(start.activity instanceof ak.im.ui.activity.ChannelInfoActivity);
        assertTrue(shows(start, "Open channel"));
    }

    /** The server's box is found by its id, its master proves it ("Confirm", then "Log in") and signs up on it with the code sent to the phone; the new account logs in. */
    @Test
    public void theBoxIsFoundAndItsMasterSignsUp() throws Throwable {
        AppStart start = new AppStart();
        start.run("box=box1,sms_service=true", "click:tvAgree;click:tv_server;type:input=box1;click:ensureSearch;click:start;type:codeInput=Master123;"
                + "tap:Confirm;tap:Log in;click:tv_sign_up;type:accountInput=13900000001;click:check_privacy;click:sign_continue;type:smsCodeInput={sms};"
                + "click:sign_continue;type:codeInput=Signup123;type:nickNameInput=Dave;click:sign_continue");
        assertTrue(start.activity instanceof MainActivity);
        assertEquals("box1", ak.im.sdk.manager.EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseID);
        assertEquals("8613900000001", ak.im.sdk.manager.AppConfigManager.getInstance().getUsername());
    }

    /** The online sessions show the desktop's app version and address, which the server keeps, and this phone's app version. */
    @Test
    public void theOnlineSessionsShowTheirVersionsAndAddresses() throws Throwable {
        AppStart start = new AppStart();
        start.run("", LOGIN + "alice:desktop;click:session_desktop;tap:All online sessions");
        assertTrue(shows(start, "V3.0.2") && shows(start, "IP:127.0.0.1") && shows(start, "V1.0"));
    }

    /** The box's master opens its invite code from the Me page, and the other boxes that asked are listed. */
    @Test
    public void theBoxMasterSeesTheInviteCodeAndTheOtherBoxesRequests() throws Throwable {
        AppStart start = new AppStart();
        start.run("box=box1,box_master=alice,box_request=box2", LOGIN + "click:tab_mine_layout;click:buy_boxtalk;back;"
                + "click:start_manager_boxtalk;click:manage_other_box");
        assertTrue(start.activity instanceof AddBoxActivity);
        assertTrue(shows(start, "Connection requests"));
        assertTrue(shows(start, "box2 asked to connect"));
        assertTrue(ak.im.sdk.manager.AppConfigManager.getInstance().getCurrentWaitDealServerInfo().containsKey("box2"));
    }

    /** "Buy a box" on the Me page opens the box shop's page for an account that is not the box's master. */
    @Test
    public void theBoxShopOpensForOneWhoIsNotTheMaster() throws Throwable {
        AppStart start = new AppStart();
        start.run("box=box1,box_master=bob,m5m_base=https://shop.example", LOGIN + "click:tab_mine_layout;click:buy_boxtalk");
        assertTrue(start.outside.getDataString().startsWith("https://shop.example/app/mallBoxPurchase?boxid="));
    }

    /** A box found offline is looked for on the box network until its owner plugs it in; then its master is checked. */
    @Test
    public void anOfflineBoxIsFoundOnceItIsOnline() throws Throwable {
        AppStart start = new AppStart();
        start.run("box=box1,box_online=false", "click:tvAgree;click:tv_server;type:input=box1;click:ensureSearch;click:start;wait:2;"
                + "box:online;wait:2;tap:Next step");
        assertTrue(start.activity instanceof BoxTalkCheckMasterActivity);
    }

    /** Bob's feedback reaches the server's operator, who logs in, opens it from the feedback chats and answers; bob's phone gets the answer. */
    @Test
    public void anOperatorAnswersFromTheFeedbackChats() throws Throwable {
        AppStart start = new AppStart();
        start.run("feedback=true,feedback_master=true", FEEDBACK + "tap:Bob;type:chat_content=We are on it;click:chat_normal_sendbtn;wait:2");
        assertTrue(start.activity instanceof ak.im.ui.activity.ChatActivity);
        assertTrue(shows(start, "The app is slow"));
        assertTrue(start.unread.get("bob").stream().anyMatch(m -> "We are on it".equals(m.getBody())));
    }

    /** Where the server offers the automatic reply, an operator switches it on for the feedback chats from their list. */
    @Test
    public void anOperatorSwitchesOnTheAutomaticReply() throws Throwable {
        AppStart start = new AppStart();
        start.run("feedback=true,feedback_master=true,ai_reply=true", FEEDBACK + "click:ai_button;tap:Automatic replies;wait:3"); // till the choice closes
        assertTrue(start.activity instanceof FeedSessionListActivity);
        assertTrue(start.activity.findViewById(app.im.R.id.ai_img).isSelected());
        assertTrue(ak.im.sdk.manager.SessionManager.getInstance().getFeedbackSessionMap().get("bob").getFeedbackSession().isIs_auto_reply());
    }

    /** The text is shown, has a size and lies in the window, where a user sees it without scrolling. */
    private static boolean inWindow(AppStart start, String text) {
        List<View> found = new ArrayList<>();
        AppStart.findText(start.activity.getWindow().getDecorView(), text, found);
        return found.stream().anyMatch(v -> v.isShown() && v.getHeight() > 0 && v.getGlobalVisibleRect(new android.graphics.Rect()));
    }

    /** The logged-in devices page says what it is, and this phone's row its address and "Online". */
    @Test
    public void theDevicesPageShowsItsTitleAndEachDevicesAddress() throws Throwable {
        AppStart start = new AppStart();
        start.run("", LOGIN + "click:tab_mine_layout;click:user_device_layout");
        assertTrue(start.activity instanceof NewManageOnlineDeviceActivity);
        assertTrue(shows(start, "Logged-in devices") && shows(start, "127.0.0.1") && shows(start, "Online"));
    }

    /** The server page, opened from the login page's server line, says in its title bar what it is for. */
    @Test
    public void theServerPageSaysWhatItIsFor() throws Throwable {
        AppStart start = new AppStart();
        start.run("", "click:tvAgree;click:tv_server");
        assertTrue(start.activity instanceof ak.im.ui.activity.ChooseEnterpriseActivity);
        android.widget.TextView title = Reach.shown(start.activity.findViewById(app.im.R.id.tv_title_back));
        assertEquals("Choose a server", title.getText().toString());
    }

    /** The box's master saves the box's invite card, its name and QR code on white, to the gallery; "Buy a box" there opens the box shop. */
    @Test
    public void theBoxMasterSavesTheInviteCardAndOpensTheShop() throws Throwable {
        AppStart start = new AppStart();
        start.run("box=box1,box_master=alice,m5m_base=https://shop.example", LOGIN + "click:tab_mine_layout;click:buy_boxtalk;click:save_phone;tap:Buy a box");
        assertEquals("QR code saved to the gallery", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        java.io.File[] saved = new java.io.File(ak.im.utils.FileUtil.getSaveAttachImagePath()).listFiles((d, n) -> n.contains("-invitecode-"));
        android.graphics.Bitmap card = android.graphics.BitmapFactory.decodeFile(saved[0].getPath());
        View shown = start.activity.findViewById(app.im.R.id.code_bg);
        assertTrue(card.getWidth() == shown.getWidth() && card.getHeight() == shown.getHeight());
        assertEquals(android.graphics.Color.WHITE, card.getPixel(1, 1));
        int dark = 0;
        for (int y = 0; y < card.getHeight(); y++) for (int x = 0; x < card.getWidth(); x++) if (card.getPixel(x, y) == android.graphics.Color.BLACK) dark++;
        assertTrue(dark > card.getWidth()); // the QR code's modules
        Intent shop = start.outside.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://shop.example/app/mallBoxPurchase?boxid=demo&from=2", shop.getDataString());
    }
}
