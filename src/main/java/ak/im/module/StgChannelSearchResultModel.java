package ak.im.module;

/**
 * A search hit among channels found on the server.
 */
public class StgChannelSearchResultModel extends SearchResultModel {
    /** The channel found on the server as a hit of type 20. */
    public StgChannelSearchResultModel(AKChannel a) {
        super(20, a.name, a.nick == null ? a.name : a.nick);
    }
}
