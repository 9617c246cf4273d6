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
    /** A group's settings or members changed; extra "aim_group" is the group's JID. */
    public static final String ACTION_GROUP_INFO_CHANGED = "app.im.action.GROUP_INFO_CHANGED";
    /** Same broadcast as ACTION_GROUP_INFO_CHANGED, under the name the settings screens use. */
    public static final String GROUP_INFO_CHANGED = ACTION_GROUP_INFO_CHANGED;
    /** A group screen should reread its group. */
    public static final String ACTION_GROUP_REFRESH = "app.im.action.GROUP_REFRESH";
    /** Same broadcast as ACTION_GROUP_REFRESH. */
    public static final String GROUP_REFRESH = ACTION_GROUP_REFRESH;
    /** A group was updated by a push from the server. */
    public static final String ACTION_GROUP_UPDATE = "app.im.action.GROUP_UPDATE";
    /** A group's permission settings should be reread. */
    public static final String GROUP_SETTINGS_REFRESH = "app.im.action.GROUP_SETTINGS_REFRESH";
    /** The group list should be reloaded. */
    public static final String ACTION_REFRESH_GROUPS = "app.im.action.REFRESH_GROUPS";
    /** The group list was synced with the server. */
    public static final String ACTION_GROUPS_UPDATED = "app.im.action.GROUPS_UPDATED";
    /** The title bar's colours changed (the security mode was switched). */
    public static final String ACTION_REFRESH_TITLE = "app.im.action.REFRESH_TITLE";
    /** A group's avatar was chosen; the settings screen asks the info screen to upload it. */
    public static final String ACTION_UPDATE_GROUP_AVATAR = "app.im.action.UPDATE_GROUP_AVATAR";
    /** Same broadcast as ACTION_UPDATE_GROUP_AVATAR. */
    public static final String UPDATE_GROUP_AVATAR = ACTION_UPDATE_GROUP_AVATAR;
    /** The state of an unstable (temporary) call changed. */
    public static final String UNSTABLE_CALL_STATE = "app.im.action.UNSTABLE_CALL_STATE";
    /** Same broadcast as UNSTABLE_CALL_STATE. */
    public static final String UNSTABLE_CALL_STATUS = UNSTABLE_CALL_STATE;
    /** The first server version that reports group read receipts. */
    public static final String READ_RECEIPT_SERVER_VERSION = "1.0";
    /** Receipts (read, burnt, destroyed) of sent messages arrived. */
    public static final String CIPHER_RECEIVE_MESSAGE_STATUS = "app.im.action.CIPHER_RECEIVE_MESSAGE_STATUS";
    /** Same broadcast as ACTION_REFRESH_TITLE: the title bar's colours changed. */
    public static final String playing = ACTION_REFRESH_TITLE;

    /** True when the server refused an operation because of the group's limits (a ban or a setting). */
    public static boolean isErrorCodeLimit(int returnCode) {
        return returnCode == 403;
    }
}
