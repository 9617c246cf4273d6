package task;

/**
 * Hears how an upload goes. A file upload reports the stored file's tag and address; an upload
 * of a message's file reports the file server's answer.
 */
public interface UploadCallback {
    void onFailure(Exception e);

    void onProcess(long current, long total);

    default void onSuccess(String tag, String url) {
    }

    default void onSuccess(org.json.JSONObject response) {
    }
}
