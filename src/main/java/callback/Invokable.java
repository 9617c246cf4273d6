package callback;

/**
 * A function from T to R that a caller runs when its moment comes.
 */
public interface Invokable<T, R> {
    R invoke(T value);
}
