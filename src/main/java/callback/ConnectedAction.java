package callback;

/**
 * What to do once the Bluetooth key is connected and opened.
 */
public interface ConnectedAction {
    void run();
}
