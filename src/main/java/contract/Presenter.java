package contract;

/**
 * The least a presenter offers its screen: dropping its running request, and letting go when the
 * screen goes away.
 */
public interface Presenter {
    void unSubscriber();

    void destroy();
}
