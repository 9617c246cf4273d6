package app.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.AKeyLauncherActivity;

import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqversion.VersionManager;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jxmpp.jid.impl.JidCreate;

import java.net.InetAddress;
import java.util.UUID;
import java.util.function.BiConsumer;

/** Logs an account in on the app's login screen, as a user would, and makes friends on the server. */
public final class LoginHelper {
    private static ServiceController<AKCoreService> service;

    private LoginHelper() {
    }

    /**
     * Starts the core service, as the consent screen does, logs in and returns the intent the
     * login screen starts (the main screen's).
     */
    public static Intent logIn(String account) throws InterruptedException {
        service = Robolectric.buildService(AKCoreService.class).create();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AKeyLauncherActivity.class);
        AKeyLauncherActivity login = Robolectric.buildActivity(AKeyLauncherActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.accountInput)).setText(account);
        ((EditText) login.findViewById(R.id.codeInput)).setText(ServerRule.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(AliceAndBob.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        return shadowOf(login).getNextStartedActivity();
    }

    /** Stops the core service and drops the connection. */
    public static void logOut() {
        if (service != null) service.destroy();
        service = null;
        XMPPConnectionManager.getInstance().resetConnection();
    }

    /** Makes the two accounts friends on the server, each accepting the other's request; neither names the other (no remark). */
    public static void makeFriends(ServerRule rule, String a, String b) throws Exception {
        XMPPTCPConnection ca = connect(rule, a);
        XMPPTCPConnection cb = connect(rule, b);
        try {
            String domain = rule.server.getDomain();
            Roster.getInstanceFor(ca).createEntry(JidCreate.bareFrom(b + "@" + domain), null, null);
            Roster.getInstanceFor(cb).createEntry(JidCreate.bareFrom(a + "@" + domain), null, null);
            assertTrue(AliceAndBob.waitFor(() -> rule.server.getRoster(a).stream().anyMatch(i -> i.jid.startsWith(b + "@") && "both".equals(i.subscription))));
        } finally {
            ca.disconnect();
            cb.disconnect();
        }
    }

    /** A plain client connection of the account to the stand-in server. */
    public static XMPPTCPConnection connect(ServerRule rule, String account) throws Exception {
        return connect(rule, account, "phone", null);
    }

    /** A plain client connection of the account, on the device that the resource names. */
    public static XMPPTCPConnection connect(ServerRule rule, String account, String resource) throws Exception {
        return connect(rule, account, resource, null);
    }

    /** The same, handing each message it gets (those kept for it while offline too) to onMessage. */
    public static XMPPTCPConnection connect(ServerRule rule, String account, BiConsumer<XMPPTCPConnection, Message> onMessage) throws Exception {
        return connect(rule, account, "phone", onMessage);
    }

    private static XMPPTCPConnection connect(ServerRule rule, String account, String resource,
                                             BiConsumer<XMPPTCPConnection, Message> onMessage) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(rule.server.getDomain()).setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(rule.server.getPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(account, ServerRule.PASSWORD).setResource(resource).build());
        c.connect();
        if (onMessage != null) c.addAsyncStanzaListener(s -> onMessage.accept(c, (Message) s), StanzaTypeFilter.MESSAGE);
        VersionManager.getInstanceFor(c).setVersion("IM", "3.0.2"); // its app's version, which it gives when asked
        c.login();
        Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        return c;
    }

    /** A message of a person's chat as the app sends it: its kind (text, audio, ...), a new id and the time. */
    public static Message chatMessage(String to, String type, String body) throws Exception {
        Message m = new Message(JidCreate.from(to), body);
        m.setType(Message.Type.chat);
        JivePropertiesManager.addProperty(m, "message.prop.type", "message.prop.type.chat");
        JivePropertiesManager.addProperty(m, "message.prop.chattype", "single");
        JivePropertiesManager.addProperty(m, "message.prop.im.msgtype", type);
        JivePropertiesManager.addProperty(m, "message.prop.id", UUID.randomUUID().toString());
        JivePropertiesManager.addProperty(m, "message.prop.timestamp", Long.toString(System.currentTimeMillis()));
        return m;
    }

    /** A control message as the app sends it (a delivery or read receipt of the message with that id). */
    public static Message ctrlMessage(String to, String ctrlType, String body, String chatType) throws Exception {
        Message m = new Message(JidCreate.from(to), body);
        m.setType(Message.Type.chat);
        JivePropertiesManager.addProperty(m, "message.prop.type", "message.prop.type.ctrl");
        JivePropertiesManager.addProperty(m, "message.prop.ctrl.msgtype", ctrlType);
        if ("recv_receipts".equals(ctrlType)) JivePropertiesManager.addProperty(m, "message.prop.ctrl.recvreceiptstype", "online");
        JivePropertiesManager.addProperty(m, "message.prop.id", UUID.randomUUID().toString());
        JivePropertiesManager.addProperty(m, "message.prop.timestamp", Long.toString(System.currentTimeMillis()));
        if (chatType != null) JivePropertiesManager.addProperty(m, "message.prop.chattype", chatType);
        return m;
    }
}
