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
}
