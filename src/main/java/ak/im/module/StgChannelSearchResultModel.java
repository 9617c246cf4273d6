package ak.im.module;

/**
 * A search hit among channels found on the server.
 */
public class StgChannelSearchResultModel extends SearchResultModel {
}
