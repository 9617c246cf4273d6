package listener;

/**
 * Follows the soft keyboard of a window.
 */
public interface SoftKeyboardListener {
    void softKeyboardOpen();

    void softKeyboardClose();
}
