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

    /** The enterprise of the server logged in to. */
    public static volatile String currentEnterpriseId = "";
}
