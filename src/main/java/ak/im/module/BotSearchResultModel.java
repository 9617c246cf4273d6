package ak.im.module;

/**
 * A search hit among bots.
 */
public class BotSearchResultModel extends SearchResultModel {
    /** The followed bot as a hit of type 23. */
    public BotSearchResultModel(AKBot a) {
        super(23, a.name, a.nick == null ? a.name : a.nick);
    }
}
