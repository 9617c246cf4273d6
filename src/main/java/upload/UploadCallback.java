package upload;

import org.json.JSONObject;

/**
 * Follows an upload. Uploads of a set of files report each file's result with its tag and URL;
 * uploads to the cloud report the server's answer. Each success form has a do-nothing default, so
 * a listener overrides the one its uploader reports.
 */
public interface UploadCallback {
    void onFailure(Exception e);

    void onProcess(long current, long total);

    /** One file went up: tag names it ("numorder_1" for the first), url is where it now is. */
    default void onSuccess(String tag, String url) {
    }

    /** The upload went up; response is the server's answer. */
    default void onSuccess(JSONObject response) {
    }
}
