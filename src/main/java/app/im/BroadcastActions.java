package app.im;

/**
 * Names of the app's broadcasts and of the keys that go with them.
 */
public final class BroadcastActions {
    private BroadcastActions() {
    }

    /** The app version that last ran, kept to tell an upgrade. */
    public static final String appVersionKey = "app_version_key";
    /** A message's peer destroyed it remotely. */
    public static final String ACTION_REMOTE_DESTROY = "app.im.action.REMOTE_DESTROY";

    /** The enterprise of the server logged in to. */
    public static volatile String currentEnterpriseId = "";

    /** The key's status changed (main screen title and my-info refresh). */
    public static final String AKEY_STATUS_UPDATE = "app.im.action.AKEY_STATUS_UPDATE";
    /** The key's status was reported. */
    public static final String AKEY_STATUS = "app.im.action.AKEY_STATUS";
    /** The key's status changed, as the contacts page listens for it. */
    public static final String ACTION_AKEY_STATUS_UPDATE = AKEY_STATUS_UPDATE;
    /** A contact user was deleted. */
    public static final String ACTION_USER_DELETED = "app.im.action.USER_DELETED";
    /** The core service finished its start-up. */
    public static final String ACTION_SERVICE_INIT = "app.im.action.SERVICE_INIT";
    /** A subscription (friend request) arrived or changed. */
    public static final String ACTION_SUBSCRIPTION = "app.im.action.SUBSCRIPTION";
    /** The groups of the user changed. */
    public static final String ACTION_GROUP_CHANGED = "app.im.action.GROUP_CHANGED";
    /** The user deleted a contact from the contacts page. */
    public static final String ACTION_DELETE_CONTACT = "app.im.action.DELETE_CONTACT";
    /** The contact list changed as a whole. */
    public static final String ACTION_CONTACT_LIST_CHANGED = "app.im.action.CONTACT_LIST_CHANGED";
    /** A contact was added. */
    public static final String ACTION_CONTACT_ADDED = "app.im.action.CONTACT_ADDED";
    /** A contact was removed. */
    public static final String ACTION_CONTACT_DELETED = "app.im.action.CONTACT_DELETED";
    /** A contact's online status changed. */
    public static final String ACTION_CONTACT_STATUS_CHANGED = "app.im.action.CONTACT_STATUS_CHANGED";
    /** The contacts were synchronised with the server. */
    public static final String ACTION_CONTACTS_SYNC = "app.im.action.CONTACTS_SYNC";
    /** The title bar's theme changed; screens repaint their titles. */
    public static final String REFRESH_TITLE_THEME = "app.im.action.REFRESH_TITLE_THEME";
}
