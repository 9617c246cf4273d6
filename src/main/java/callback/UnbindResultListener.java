package callback;

/**
 * Told whether an operation on the hardware key succeeded.
 */
public interface UnbindResultListener {
    void onResult(boolean result);
}
