package ak.im.module;

/**
 * A search hit among bots found on the server.
 */
public class StgBotSearchResultModel extends SearchResultModel {
}
