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
}
