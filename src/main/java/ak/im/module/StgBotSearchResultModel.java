package ak.im.module;

/**
 * A search hit among bots found on the server.
 */
public class StgBotSearchResultModel extends SearchResultModel {
    /** The bot found on the server as a hit of type 24. */
    public StgBotSearchResultModel(AKBot a) {
        super(24, a.name, a.nick == null ? a.name : a.nick);
    }
}
