package countdown;

/**
 * Follows a countdown in seconds.
 */
public interface CountDownListener {
    /** Called once a second with the seconds left. */
    void onTick(int secondsLeft);

    void onEnd();

    void onCancel();
}
