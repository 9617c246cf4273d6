/*
 * Runs the SDK manager singletons against the local server from ServerRule, with alice signed in
 * before each test. Each test calls a manager and checks its return code, then checks the local
 * store or what the server reports back. When a test needs a second account, bob connects as a
 * plain Smack client on the loopback address, so his stanzas reach alice only through the server.
 * After each test alice's connection is reset, bob is disconnected if he was used and the database
 * is destroyed, so no test sees another's state.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ak.db.DataBaseHelper;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.User;
import app.im.ServerRule;
import app.im.SignedIn;

import com.asim.protobuf.Garderex;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdkManagersTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Only the message test sets this, so it stays null in the other tests and tearDown checks it
     * before disconnecting.
     */
    private XMPPTCPConnection bob;

    @Before
    public void logInAlice() {
        SignedIn.as("alice");
    }

    @After
    public void tearDown() throws Exception {
        // The managers are reached through getInstance, so their connection outlives a single test
        // unless it is reset here.
        XMPPConnectionManager.getInstance().resetConnection();
        if (bob != null) bob.disconnect();
        DataBaseHelper.destroy();
    }

    /**
     * Opens a separate client for bob on the port the rule's server listens on, with TLS disabled
     * and resource "phone". connect must come before login.
     */
    private XMPPTCPConnection connectBob() throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server.server.getDomain()).setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(server.server.getPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword("bob", ServerRule.PASSWORD).setResource("phone").build());
        c.connect();
        c.login();
        return c;
    }

    @Test
    public void theKeyBundleIsPublishedAndTheAccountSyncs() {
        // The second call checks that asking again, after the bundle is already published, still
        // returns 0.
        assertEquals(0, AKeyManager.getInstance().queryMyKeyBundle());
        assertEquals(0, AKeyManager.getInstance().queryMyKeyBundle());
        // In every call in this class, 0 is the success code that the tests expect.
        assertEquals(0, SyncManager.getSingleton().syncAll(false));
    }

    @Test
    public void publicInfoSetHereIsWhatTheServerGivesOthers() {
        // Keys are UserManager field constants and values are the new content. Only the nickname
        // is changed here.
        Map<Integer, Object> fields = new HashMap<>();
        fields.put(UserManager.FIELD_NICKNAME, "Alice A");
        Garderex.UserPublicSetResponse r = UserManager.getInstance().updateUserPublicInfoWithRX(fields).blockingFirst();
        assertEquals(0, r.getResult().getReturnCode());
        List<User> users = UserManager.getInstance().queryUsers(Collections.singletonList("alice"));
        assertEquals("Alice A", users.get(0).getNickName());
        // The version code returned by the set call must equal the one on the queried user, which
        // shows the user came back with the server's updated record.
        assertEquals(r.getVersioncode(), users.get(0).getVersionCode());
    }

    @Test
    public void aMessageFromBobIsPulledWithItsSequenceNumber() throws Exception {
        bob = connectBob();
        // The Jive properties give the app's message type, a unique id and a send time. The id
        // "u-1" is how the stored copy is looked up below.
        Message m = new Message(JidCreate.from("alice@im.local"), Message.Type.chat);
        m.setBody("hello alice");
        JivePropertiesManager.addProperty(m, "message.prop.type", "message.prop.type.chat");
        JivePropertiesManager.addProperty(m, "message.prop.id", "u-1");
        JivePropertiesManager.addProperty(m, "message.prop.timestamp", Long.toString(System.currentTimeMillis()));
        bob.sendStanza(m);
        // The pause gives the server time to hold bob's message before alice's session sync asks
        // for it.
        Thread.sleep(300);

        assertEquals(0, SessionManager.getInstance().syncSession(true));
        AKSessionBean session = SessionManager.getInstance().getAKSession("bob@im.local");
        assertNotNull(session);
        // As the only message in the session, it gets sequence number 1 and is counted once as
        // unread.
        assertEquals(1, session.getLastMessageSeqNo());
        assertEquals(1, session.getUnread());
        ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId("u-1");
        assertEquals("hello alice", stored.getContent());
        assertEquals(1, stored.getmSeqNO());
        assertEquals("recv_message", stored.getDir());

        // Setting the count to 0 marks the session read, and getUnread then reads back that value.
        SessionManager.getInstance().updateSessionUnreadCountByWith("bob@im.local", 0, Long.toString(System.currentTimeMillis()));
        assertEquals(0, SessionManager.getInstance().getUnread("bob@im.local"));
    }

    @Test
    public void aGroupCreatedHereHasItsMembersAndSettings() throws Exception {
        // Creates a room with bob as the only invitee and an empty second argument. The result is
        // the room's JID, which the next line checks.
        String room = GroupManager.getInstance().createOneGroup(Collections.singletonList("bob"), "");
        // The room string is passed as the failure message, so a failing check shows what
        // createOneGroup returned.
        assertTrue(room, GroupManager.isGroupJid(room));
        Group g = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
        assertTrue(g.isOwner("alice"));
        assertTrue(g.isMember("bob"));

        // Field names and values are parallel arrays. Here "sign_in_switch" is set to "true",
        // which isOpenOfSign must then report.
        String r = GroupManager.getInstance().updateGroupInfoToServer(g, new String[]{"sign_in_switch"}, new String[]{"true"});
        assertEquals("success", r);
        assertTrue(g.isOpenOfSign());
        Garderex.MucSignInResponse signed = SignInManager.getInstance().signIn(room, true);
        assertEquals(0, signed.getResult().getReturnCode());
        // After alice's single sign-in, the first row of the ranking by sign-in count shows 1 day.
        assertEquals(1, GroupSignInfoManager.getInstance().getGroupSignInfoFromServer(g.getSimpleName(),
                Garderex.RankingType.AllSignInCountDescType).get(0).getDays());

        // The list sync must return 0 and leave the local group list non-empty, because the room
        // made above is in it.
        assertEquals(0, GroupManager.getInstance().syncGroupsListInfo(-1));
        assertFalse(GroupManager.getInstance().getAllGroup().isEmpty());
    }
}
