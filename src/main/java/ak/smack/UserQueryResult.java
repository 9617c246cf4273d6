package ak.smack;

import ak.im.module.User;

import java.util.List;

/**
 * The users a query to the server found.
 */
public class UserQueryResult {
    private final List<User> mQueryedUsers;

    public UserQueryResult(List<User> users) {
        this.mQueryedUsers = users;
    }

    public List<User> getmQueryedUsers() {
        return mQueryedUsers;
    }
}
