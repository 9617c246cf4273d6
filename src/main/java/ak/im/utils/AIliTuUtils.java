package ak.im.utils;

import ak.im.sdk.manager.AppConfigManager;

import android.net.Uri;

/**
 * Links of the app server's image check: where the proof of a checked image can be seen.
 */
public final class AIliTuUtils {
    private AIliTuUtils() {
    }

    /** The page of the proof image that the check with the given request id kept for the user. */
    public static String getProveImgUrl(String jid, String sceneId, String requestId) {
        return AppConfigManager.getInstance().webPage("imgcheck/prove") + "?" +
                "user=" + Uri.encode(StringUtils.getUserNameByJid(jid)) +
                "&scene=" + Uri.encode(sceneId == null ? "" : sceneId) +
                "&request_id=" + Uri.encode(requestId == null ? "" : requestId);
    }
}
