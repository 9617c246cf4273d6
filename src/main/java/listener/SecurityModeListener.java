package listener;

/**
 * Told the result code of a security-mode switch; {@link #RESULT_SWITCHED} means the switch
 * went through.
 */
public interface SecurityModeListener extends SecModeCallback {
    /** The result code of a switch that went through. */
    int RESULT_SWITCHED = 3;

    void onSecurityModeResult(int result);

    @Override
    default void onSecModeChanged(boolean secMode) {
        onSecurityModeResult(RESULT_SWITCHED);
    }
}
