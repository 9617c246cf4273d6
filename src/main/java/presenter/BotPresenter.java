package presenter;

import ak.im.module.AKBot;
import ak.im.module.ChatMessage;
import app.event.AKBotEvent;

/**
 * What a bot's detail screen asks of its presenter: the bot, following it, its history and
 * switches, and recommending it.
 */
public interface BotPresenter {
    void toggleReceivePushSwitch();

    void checkBotAvatar();

    void clearHistory();

    void checkHistoryMessage();

    void followBot();

    void unfollowBot();

    String getBotName();

    AKBot getBot();

    void inflateBotInfo();

    void handleAKBotEvent(AKBotEvent event);

    void recommendToFriend();

    ChatMessage getCardMessage();

    void stickBotSwitch(boolean stickBot);
}
