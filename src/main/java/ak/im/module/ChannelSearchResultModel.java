package ak.im.module;

/**
 * A search hit among channels.
 */
public class ChannelSearchResultModel extends SearchResultModel {
}
