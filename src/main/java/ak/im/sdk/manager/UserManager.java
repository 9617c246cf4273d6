package ak.im.sdk.manager;

import ak.smack.UserIqFromTo;

import org.jivesoftware.smack.XMPPConnection;

/**
 * The users the app knows: this account and its contacts.
 */
public class UserManager {
    private static final UserManager INSTANCE = new UserManager();

    public static UserManager getInstance() {
        return INSTANCE;
    }

    /** From this account's full JID to its server; null when not connected. */
    public static UserIqFromTo getIQFromTo() {
        XMPPConnection c = XMPPConnectionManager.getInstance().getConnection();
        if (c == null || c.getUser() == null) return null;
        return new UserIqFromTo(c.getUser(), c.getXMPPServiceDomain());
    }
}
