package callback;

/**
 * Gets the outcome of activating a passcode: 1 wrong passcode, 2 no connection, 3 success.
 */
public interface ActivateResultListener {
    void onResult(int result);
}
