package ak.im.module;

/**
 * A search hit among channels.
 */
public class ChannelSearchResultModel extends SearchResultModel {
    /** The followed channel as a hit of type 19. */
    public ChannelSearchResultModel(AKChannel a) {
        super(19, a.name, a.nick == null ? a.name : a.nick);
    }
}
