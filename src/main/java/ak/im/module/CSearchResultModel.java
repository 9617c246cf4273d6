package ak.im.module;

/**
 * A search hit among calls.
 */
public class CSearchResultModel extends SearchResultModel {
}
