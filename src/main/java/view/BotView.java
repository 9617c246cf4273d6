package view;

import android.content.Context;

import ak.im.module.AKBot;
import contract.BaseView;

/**
 * A bot's detail screen as its presenter drives it.
 */
public interface BotView extends BaseView {
    Context getContext();

    void inflateBotView(AKBot bot);

    void checkBotAvatar(String url);

    void refreshReceivePushSwitch(boolean isLooked);

    void refreshStickBotSwitch(boolean isStick);

    /** Switches the screen to the layout of an AI bot. */
    void aiBotUi();

    void enterBotChat(String jid);

    void finishActivity();
}
