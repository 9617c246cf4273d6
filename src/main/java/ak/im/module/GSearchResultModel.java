package ak.im.module;

/**
 * A search hit among groups.
 */
public class GSearchResultModel extends SearchResultModel {
}
