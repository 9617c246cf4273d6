package listener;

/**
 * Told whether the security mode is on once it has been switched.
 */
public interface SecModeCallback {
    void onSecModeChanged(boolean secMode);
}
