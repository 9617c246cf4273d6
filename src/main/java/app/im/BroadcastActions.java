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

    /** The state of an unstable (burn-after-reading) chat changed; carries its call info. */
    public static final String ACTION_UNSTABLE_CHAT_STATE = "app.im.action.UNSTABLE_CHAT_STATE";
    /** Conference-call screen purpose: answer an incoming call. */
    public static final String PURPOSE_INCOMING_CALL = "three_tee_incoming_call";
    /** Conference-call screen purpose: start a conference and join its room. */
    public static final String PURPOSE_CONFERENCE_JOIN = "three_tee_conference_join";
    /** Conference-call screen purpose: return to the call already in progress. */
    public static final String PURPOSE_ACTIVE_CALL = "three_tee_active_call";

    /** The enterprise of the server logged in to. */
    public static volatile String currentEnterpriseId = "";
}
