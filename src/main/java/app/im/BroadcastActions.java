package app.im;

/**
 * Names of the app's broadcasts and of the keys that go with them.
 */
public final class BroadcastActions {
    private BroadcastActions() {
    }

    /** The state of an unstable (burn-after-reading) chat changed; carries its call info. */
    public static final String ACTION_UNSTABLE_CHAT_STATE = "app.im.action.UNSTABLE_CHAT_STATE";
    /** Conference-call screen purpose: answer an incoming call. */
    public static final String PURPOSE_INCOMING_CALL = "three_tee_incoming_call";
    /** Conference-call screen purpose: start a conference and join its room. */
    public static final String PURPOSE_CONFERENCE_JOIN = "three_tee_conference_join";
    /** Conference-call screen purpose: return to the call already in progress. */
    public static final String PURPOSE_ACTIVE_CALL = "three_tee_active_call";

    /** Image picker purpose: images for a complaint. */
    public static final String SELECT_COMPLAIN_IMAGE = "select_complain_image";
    /** Image picker purpose: images only, no videos. */
    public static final String IMAGE_ONLY_PURPOSE = "image_only";
    /** Image picker purpose: choose images and hand them back without sending. */
    public static final String PURPOSE_SELECT_ONLY = "select_only";
    /** The largest file accepted as an emoticon, in bytes. */
    public static final long EMOTICON_MB = 2L * 1024 * 1024;

    /** The app version that last ran, kept to tell an upgrade. */
    public static final String appVersionKey = "app_version_key";
    /** A message's peer destroyed it remotely. */
    public static final String ACTION_REMOTE_DESTROY = "app.im.action.REMOTE_DESTROY";

    /** All encrypted messages were destroyed; the extra "delete_all_cipher_msg_action" names the message that asked. */
    public static final String ACTION_DELETE_ALL_CIPHER = "app.im.action.DELETE_ALL_CIPHER";
    /** The title theme changed (such as on entering or leaving secure mode). */
    public static final String playing = "app.im.action.TITLE_THEME_PLAYING";
    /** The separator between the parts of a cached file's name. */
    public static final String suffix = "_";

    /** The title bar's look must be refreshed (such as after the secure mode changed). */
    public static final String ACTION_UPDATE_TITLE_BAR = "app.im.action.UPDATE_TITLE_BAR";
    /** The title's theme changed; screens repaint their title. */
    public static final String REFRESH_TITLE_THEME = "app.im.action.REFRESH_TITLE_THEME";

    /** The enterprise of the server logged in to. */
    public static volatile String currentEnterpriseId = "";

    /** The key pair shared with a contact changed; "aim_user" names the contact. */
    public static final String ACTION_MODIFY_USER_KEY = "app.im.action.MODIFY_USER_KEY";
    /** An unstable call changed state; the UnStableCallInfo goes with it. */
    public static final String ACTION_CALL_STATE = "app.im.action.CALL_STATE";
    /** The hardware key was plugged, unplugged or changed its state. */
    public static final String ACTION_AKEY_STATUS = "app.im.action.AKEY_STATUS";
    /** A message send ended; "immessage.sendmessage.key.message" carries the message. */
    public static final String ACTION_SEND_RESULT = "app.im.action.SEND_RESULT";
    /** Asks the sender to send the message under "immessage.sendmessage.key.message". */
    public static final String ACTION_SEND_MESSAGE = "app.im.action.SEND_MESSAGE";
    /** The open chat reloads its messages. */
    public static final String ACTION_MESSAGE_REFRESH = "app.im.action.MESSAGE_REFRESH";
    /** The open chat scrolls to its last message. */
    public static final String ACTION_SCROLL_BOTTOM = "app.im.action.SCROLL_BOTTOM";
    /** A voice message was destroyed; playing it stops. */
    public static final String ACTION_DESTROY_AUDIO = "app.im.action.DESTROY_AUDIO";
    /** An unstable chat was destroyed; "unstable.key" and "aim_user" name it. */
    public static final String ACTION_UNSTABLE_DESTROY = "app.im.action.UNSTABLE_DESTROY";
    /** Shows the text under "toast_content_string_key" as a toast. */
    public static final String ACTION_SHOW_TOAST = "app.im.action.SHOW_TOAST";
    /** A group changed; "aim_group" names it: the broadcast that its information changed (ACTION_GROUP_INFO_CHANGED). */
    public static final String GROUP_CHANGED = "app.im.action.GROUP_INFO_CHANGED";

    /** The largest image, in bytes, that may be added to the favourite emoticons. */
    public static final long MAX_EMOTICON_SIZE = 5L * 1024 * 1024;
    /** The same limit as MAX_EMOTICON_SIZE, under the name the group chat reads. */
    public static final long EMOTICON_MAX_SIZE = MAX_EMOTICON_SIZE;
    /** Appended to the app's own action names so they are not taken for another app's. */
    public static final String ACTION_SUFFIX = ".app.im";
    /** The same suffix, as the key screens name it. */
    public static final String prefix = ACTION_SUFFIX;
    /** A key press on the Bluetooth key, as the key input screens filter it. */
    public static final String actionKeyFilter = "action_key_filter" + ACTION_SUFFIX;
    /** Screens of the key settings close. */
    public static final String ACTION_FINISH_ACTIVITY = "action_finish_activity" + ACTION_SUFFIX;
    /** A Bluetooth key was forgotten (it disconnected or failed). */
    public static final String ACTION_ABKEY_DELETED = "action_abkey_deleted" + ACTION_SUFFIX;
    /** The secure mode went on or off. */
    public static final String ACTION_SECURITY_MODE_CHANGED = "action_security_mode_changed" + ACTION_SUFFIX;
    /** The secure mode went on or off, as the phone binding screens name it. */
    public static final String ACTION_SEC_MODE_CHANGED = ACTION_SECURITY_MODE_CHANGED;
    /** The first server version that no longer takes the screenshot punishment setting. */
    public static final String SCREEN_PUNISH_SERVER_VERSION = "2.0";
    /** The server version below which the state of an account cancellation is asked for. */
    public static final String CANCEL_USER_SERVER_VERSION = "2.0";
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

    /** True when the server refused an operation because of the group's limits (a ban or a setting). */
    public static boolean isErrorCodeLimit(int returnCode) {
        return returnCode == 403;
    }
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

    /** A burn-after-reading message was destroyed (its time ran out or the peer destroyed it). */
    public static final String ACTION_BURN_MSG_DESTROYED = "app.im.action.BURN_MSG_DESTROYED";

    /** The burn-after-reading screen removed the message it showed. */
    public static final String ACTION_BURN_MSG_REMOVED = "app.im.action.BURN_MSG_REMOVED";

    /** The sent burn-after-reading message on view is to be closed. */
    public static final String ACTION_CLOSE_SENT_BURN_MSG = "app.im.action.CLOSE_SENT_BURN_MSG";

    /** A user's key changed, so what was encrypted for the old key cannot be shown. */
    public static final String ACTION_USER_KEY_MODIFIED = "app.im.action.USER_KEY_MODIFIED";

    /** The no-screenshot preview is to close. */
    public static final String NO_SHOT_FILTER_ACTION = "app.im.action.NO_SHOT_FILTER";

    /** The text of a chat message was tapped. */
    public static final String CHAT_CONTENT_CLICK = "app.im.action.CHAT_CONTENT_CLICK";

    /** The chat input's panel (emoji, tools) was opened. */
    public static final String ACTION_INPUT_PANEL_SHOWN = "app.im.action.INPUT_PANEL_SHOWN";

    /** The secure mode was switched on or off (the channel screens' name for {@link #ACTION_SECURITY_CHANGED}). */
    public static final String SECURITY_MODE_CHANGED = ACTION_SECURITY_CHANGED;

    /** The title bar theme changed (the bot and broadcast screens' name for {@link #ACTION_UPDATE_TITLE_THEME}). */
    public static final String THEME_CHANGED = ACTION_UPDATE_TITLE_THEME;

    /** Extra of the workflow field picker: the id of the workflow the field belongs to. */
    public static final String WORKFLOW_ID = "workflow_id";

    /** Extra of the workflow field picker: the id of the select field to pick a value for. */
    public static final String FIELD_ID = "field_id";

    /** Result extra of the workflow field picker: the value picked. */
    public static final String SELECTED_VALUE = "selected_value";

    /** Launcher purpose: a box got its master account, so the launcher signs in afresh. */
    public static final String LAUNCHER_PURPOSE = "launcher_after_box_master";

    /** Registration purpose: the account registered becomes the box's master. */
    public static final String REGISTER_FOR_MASTER = "register_for_master";
}
