package ak.im.module;

/**
 * A search hit among groups found on the server.
 */
public class StgGSearchResultModel extends SearchResultModel {
}
