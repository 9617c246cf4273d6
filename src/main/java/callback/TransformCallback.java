package callback;

/**
 * Told how forwarding messages ended.
 */
public interface TransformCallback {
    void onSuccess();

    void onFailed();
}
