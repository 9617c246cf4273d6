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

    /** Close the profile screen of the user named in extra "aim_user". */
    public static final String ACTION_CLOSE_USER_INFO = "app.im.action.CLOSE_USER_INFO";
    /** The contact list changed. */
    public static final String ACTION_CONTACTS_CHANGED = "app.im.action.CONTACTS_CHANGED";
    /** The contact list changed (the profile screens' name for {@link #ACTION_CONTACTS_CHANGED}). */
    public static final String ACTION_REFRESH_CONTACT = ACTION_CONTACTS_CHANGED;
    /** Redraw the shown user's profile. */
    public static final String ACTION_REFRESH_USER = "app.im.action.REFRESH_USER";
    /** A user's details changed; extra "aim_user" is the user's JID, "reason" what changed. */
    public static final String ACTION_USER_MODIFIED = "app.im.action.USER_MODIFIED";
    /** The same broadcast as {@link #ACTION_USER_MODIFIED}, under the name the profile screen uses. */
    public static final String ACTION_MODIFY_USER = ACTION_USER_MODIFIED;
    /** The secure mode was switched on or off. */
    public static final String ACTION_SECURITY_CHANGED = "app.im.action.SECURITY_CHANGED";
    /** The secure-mode state (of the key) changed. */
    public static final String ACTION_SECURITY_STATE_CHANGED = "app.im.action.SECURITY_STATE_CHANGED";
    /** An unstable (peer-to-peer) call changed state; the call info is in the extra. */
    public static final String ACTION_UNSTABLE_CALL_STATE = "app.im.action.UNSTABLE_CALL_STATE";
    /** The title bar theme changed. */
    public static final String ACTION_UPDATE_TITLE_THEME = "app.im.action.UPDATE_TITLE_THEME";
    /** The title bar theme changed (the organisation screens' name for it). */
    public static final String TITLE_THEME_CHANGED = ACTION_UPDATE_TITLE_THEME;
    /** Value of a user's contact-friend state once a friend request was sent. */
    public static final String CONTACT_FRIEND_REQUESTED = "requested";
    /** A new notice arrived. */
    public static final String NEW_NOTICE = "app.im.action.NEW_NOTICE";
    /** A notice's status changed. */
    public static final String NOTICE_STATUS_CHANGED = "app.im.action.NOTICE_STATUS_CHANGED";
    /** The roster changed. */
    public static final String ROSTER_CHANGED = "app.im.action.ROSTER_CHANGED";
    /** Call screen purpose: the notice of a multi-party call was tapped. */
    public static final String PURPOSE_THREE_TEE_CALL = "three_tee_call";
}
