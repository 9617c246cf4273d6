package ak.im.module;

/**
 * A search hit among users.
 */
public class USearchResultModel extends SearchResultModel {
    private User user;

    public User getUser() {
        return user;
    }
}
