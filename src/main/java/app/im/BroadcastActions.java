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

    /** The enterprise of the server logged in to. */
    public static volatile String currentEnterpriseId = "";
}
