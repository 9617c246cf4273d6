package contract;

/**
 * Searches and pages the public groups for the public group list.
 */
public interface GroupQueryPresenter {
    void cancelQuery();

    void destroy();

    void loadNextPage();

    void queryPublicGroup(String keyword, boolean showDialog);
}
