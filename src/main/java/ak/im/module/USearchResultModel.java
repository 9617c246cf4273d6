package ak.im.module;

/**
 * A search hit among users.
 */
public class USearchResultModel extends SearchResultModel {
    private User user;

    public USearchResultModel() {
    }

    /** The user as a hit of type 1. */
    public USearchResultModel(User user) {
        super(1, user.getName(), user.getDisplayName());
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
