package search;

import ak.im.module.User;

import java.util.ArrayList;
import java.util.List;

/**
 * One user found by a search, with the number it was found by (an ID or a phone number). The
 * results of the last search are kept in the shared list of {@link #getInstance()}.
 */
public class SearchResult {
    private static final SearchResult INSTANCE = new SearchResult(null, null, false);

    private final User user;
    private final String num;
    private final boolean asimIdSearch;
    private final List<SearchResult> list = new ArrayList<>();

    public SearchResult(User user, String num, boolean asimIdSearch) {
        this.user = user;
        this.num = num;
        this.asimIdSearch = asimIdSearch;
    }

    /** The holder of the last search's results. */
    public static SearchResult getInstance() {
        return INSTANCE;
    }

    /** The last search's results (of the holder). */
    public List<SearchResult> getList() {
        return list;
    }

    public User getUser() {
        return user;
    }

    /** The ID or phone number the user was found by. */
    public String getNum() {
        return num;
    }

    /** True when the user was found by ID, false by phone number. */
    public boolean isAsimIdSearch() {
        return asimIdSearch;
    }
}
