package callback;

/**
 * An action to run later, with nothing passed in or back.
 */
public interface Callback {
    void invoke();
}
