package presenter;

import ak.im.module.AKChannel;
import ak.im.module.ChatMessage;
import event.AKChannelEvent;

/**
 * What a channel's detail screen asks of its presenter: the channel, following it, its history
 * and switches, and recommending it.
 */
public interface ChannelPresenter {
    void toggleReceivePushSwitch();

    void checkChannelAvatar();

    void clearHistory();

    void checkHistoryMessage();

    void followChannel();

    void unfollowChannel();

    String getChannelName();

    AKChannel getChannelInfo();

    void inflateChannelInfo();

    void handleAKChannelEvent(AKChannelEvent event);

    void recommendToFriend();

    ChatMessage getCardMessage();

    void stickChannelSwitch(boolean stickChannel);
}
