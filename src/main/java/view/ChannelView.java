/*
 * Declares what a channel detail presenter calls on its screen: filling in the channel and its
 * avatar, setting its two switches, opening the channel chat and closing.
 */
package view;

import android.content.Context;

import ak.im.module.AKChannel;
import contract.BaseView;

/**
 * A channel's detail screen as its presenter drives it.
 */
public interface ChannelView extends BaseView {
    Context getContext();

    void inflateChannelView(AKChannel channel);

    void checkChannelAvatar(String avatarKey);

    void refreshReceivePushSwitch(boolean checked);

    void refreshStickChannelSwitch(boolean checked);

    void enterChannelChat(String channelName);

    void finishActivity();
}
