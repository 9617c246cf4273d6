package ak.im.module;

/**
 * A search hit among bots.
 */
public class BotSearchResultModel extends SearchResultModel {
}
