package ak.smack;

import ak.im.module.User;

import java.util.List;

/**
 * A page of users of a query (such as a department of the organisation), with how many there are
 * in all.
 */
public class PagedResult {
    public List<User> data;
    private final long totalCount;

    public PagedResult(List<User> data, long totalCount) {
        this.data = data;
        this.totalCount = totalCount;
    }

    public long getTotalCount() {
        return totalCount;
    }
}
