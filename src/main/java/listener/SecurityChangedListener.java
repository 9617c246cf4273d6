package listener;

/**
 * Called when the security state (the hardware key's secure mode) changes.
 */
public interface SecurityChangedListener {
    void onSecurityChanged();
}
