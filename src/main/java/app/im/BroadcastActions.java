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
}
