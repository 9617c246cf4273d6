package ak.im.module;

/**
 * A search hit among users found on the server.
 */
public class StgUSearchResultModel extends SearchResultModel {
}
