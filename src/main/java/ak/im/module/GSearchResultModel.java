package ak.im.module;

/**
 * A search hit among groups.
 */
public class GSearchResultModel extends SearchResultModel {
    public GSearchResultModel() {
    }

    /** The group (by its simple name) as a hit of type 3. */
    public GSearchResultModel(Group group) {
        super(3, group.getSimpleName(), group.getNickName());
    }
}
