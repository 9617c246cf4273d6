package callback;

/**
 * Given the outcome of a step, carries on with it and returns what that gave.
 */
public interface ResultCallback<T, R> {
    R invoke(T result);
}
