/*
 * Drives the bot profile screen: it loads the bot named at construction, shows it through BotView,
 * and lets the user follow, unfollow, stick, clear the history of or recommend that bot. The bot
 * is looked up first among BotManager's stored bots, then among its temporary bots, and is fetched
 * from the server only when neither has it. The result is kept in the bot field, which
 * checkBotAvatar, followBot and recommendToFriend read, so inflateBotInfo has to run before them.
 * Server calls run on the io scheduler and report back on the main thread, where the progress
 * dialog is closed and a toast is shown. Follow, unfollow and stick results are posted as
 * AKBotEvent, and handleAKBotEvent turns events for this bot into a reload or into closing the
 * screen.
 */
package app.presenter.impl;

import app.im.R;
import ak.im.module.AKBot;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.IQException;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.GlobalValueProvider;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.EventBusUtils;

import android.app.Activity;
import android.text.TextUtils;

import com.asim.protobuf.Garderex;

import app.event.AKBotEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import rx.RxObserver;

import view.BotView;

import presenter.BotPresenter;

public class BotPresenterImpl extends BasePresenterImpl implements BotPresenter {
    private BotView view;
    private IBaseActivity activity;
    /**
     * Name of the bot this screen shows; every manager call and every event filter below keys on
     * it.
     */
    private String botName;
    private String tag = "IBotPresenterImpl";
    /**
     * Null until inflateBotInfo runs, and it can stay null when neither the local stores nor the
     * server return a bot with this name.
     */
    private AKBot bot;
    /**
     * Set by recommendToFriend and handed out again through getCardMessage.
     */
    private ChatMessage cardMessage;

    public BotPresenterImpl(BotView view, String botName, IBaseActivity activity) {
        this.view = view;
        this.botName = botName;
        this.activity = activity;
    }

    @Override
    public void toggleReceivePushSwitch() {

    }

    @Override
    public void checkBotAvatar() {
        if(TextUtils.isEmpty(bot.avatarKey)){
            activity.showToast(R.string.not_set_avatar);
            return;
        }
        view.checkBotAvatar(bot.avatarKey);
    }

    @Override
    public void clearHistory() {
        // Deletes the session of the chat with this bot, whose jid is derived from the bot name,
        // passing "bot" as the session type.
        SessionManager.getInstance().deleteSession(GardeRexUtils.getBotJid(botName), "bot",
                activity, true);
    }

    @Override
    public void checkHistoryMessage() {

    }

    @Override
    public void followBot() {
        // The dialog opened here is closed in both onError and onComplete, so it goes away however
        // the request ends.
        view.showPGDialog(null, StringUtils.getStrByResId(R.string.following));
        BotManager.getSingleton().followBot(botName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Garderex.OpBaseResult>() {


                    @Override
                    public void onError(Throwable e) {
                        view.dismissPGDialog();
                        if(e instanceof IQException)
                            GardeRexUtils.handleIQException((IQException)e);
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        view.dismissPGDialog();
                    }

                    @Override
                    public void onNext(Garderex.OpBaseResult opBaseResult) {
                        int code = opBaseResult.getReturnCode();
                        // Return code 0 is success: the current bot object is stored in
                        // BotManager's map and an event for this bot name is posted.
                        if(0 == code){//查看订阅成功
                            BotManager.getSingleton().putBotIntoMap(bot);
                            EventBusUtils.sendEvent(new AKBotEvent(botName, "asdfasf")); // the page reloads, its button now opens the chat
                            view.showToast(StringUtils.getStrByResId(R.string.follow_bot_success));
                        }else {
                            // Any other code is logged together with the bot name, and the
                            // server's description becomes the toast text.
                            Log.w(tag, "check follow code:"+code+",des:"+opBaseResult.getDescription()
                                    +",bot name:"+botName);
                            view.showToast(opBaseResult.getDescription());
                        }
                    }
                });
    }

    @Override
    public String getBotName() {
        return botName;
    }

    @Override
    public AKBot getBot() {
        return bot;
    }

    @Override
    public void inflateBotInfo() {
        // Three cases follow. A stored bot is shown at once and needs no server call. A temporary
        // bot is shown and the method returns. With neither, the view is first given null and is
        // then filled from the server.
        bot = BotManager.getSingleton().getBotAnyway(botName);
        boolean tempBot = false;
        boolean hadLocal = true;
        if(bot == null){//进行数据填充
            hadLocal = false;
            bot = BotManager.getSingleton().getTempBotByName(botName);
            if(bot != null) tempBot = true;
        }
        view.inflateBotView(bot);
        if(tempBot){
            Log.w(tag, "do not need get bot info again");
            return;
        }

        // Reached only when there is no stored and no temporary bot. The returned list is searched
        // by name, and the screen is closed when nothing matches or the query fails.
        if(!hadLocal){
            view.showPGDialog(null, StringUtils.getStrByResId(R.string.please_wait));
            BotManager.getSingleton().queryBotFromServer(botName)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> {
                        // When several entries share the name, the last one wins.
                        for (AKBot b : list) if (b.name.equals(botName)) bot = b;
                        view.dismissPGDialog();
                        if (bot == null) view.finishActivity();
                        else {
                            view.inflateBotView(bot);
                            if (bot.isCustom) view.aiBotUi();
                        }
                    }, e -> {
                        view.dismissPGDialog();
                        view.finishActivity();
                    });
        }
        // This covers the stored-bot case. On the server path the query finishes later on another
        // thread, so bot is normally still null here, and the callback calls aiBotUi itself.
        if(bot!=null&&bot.isCustom){
            view.aiBotUi();
        }
    }


    @Override
    public void unfollowBot() {
        view.showPGDialog(null, StringUtils.getStrByResId(R.string.unfollowing));
        BotManager.getSingleton().unfollowBot(botName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Garderex.OpBaseResult>() {


                    @Override
                    public void onError(Throwable e) {
                        view.dismissPGDialog();
                        if(e instanceof IQException)
                            GardeRexUtils.handleIQException((IQException)e);
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        view.dismissPGDialog();
                    }

                    @Override
                    public void onNext(Garderex.OpBaseResult opBaseResult) {
                        int code = opBaseResult.getReturnCode();
                        if(0 == code){
                            // On success only the in-memory map entry is removed here.
                            BotManager.getSingleton().removeBotFromMap(botName);
                            view.showToast(StringUtils.getStrByResId(R.string.unfollow_bot_success));
                        }else {
                            Log.w(tag, "check un-follow-r:"+opBaseResult.getDescription()
                                    +",code:"+code);
                            // For return code 200107 the bot is also deleted from the database,
                            // and an event of type "vadfasf" is posted, which handleAKBotEvent
                            // answers by closing the screen. The server description is still shown
                            // as the toast.
                            if(200107 == code){
                                BotManager.getSingleton().removeBotFromMap(botName);
                                BotManager.getSingleton().deleteABotFormDB(botName);
                                EventBusUtils.sendEvent(new AKBotEvent(botName, "vadfasf"));
                            }
                            view.showToast(opBaseResult.getDescription());
                        }
                    }
                });
    }

    @Override
    public void handleAKBotEvent(AKBotEvent event) {
        // Events without a bot name are ignored, so the equals calls below cannot meet a null
        // name.
        if(event == null || event.botName == null){
            Log.w(tag, "handel un-follow event cancel for null name");
            return;
        }
        // Only events for this screen's bot act here. Type "vadfasf" closes the screen, while
        // "asdfasf" (sent by followBot) or "VVBEQVRF" reloads the bot through inflateBotInfo.
        // Other types, such as the "vaASDFA" sent after sticking, do nothing.
        if(event.botName.equals(botName)&&"vadfasf".equals(event.eventType)){
            //关闭当前Activity
            view.finishActivity();
        }else if(("asdfasf".equals(event.eventType)||"VVBEQVRF".equals(event.eventType))&&
                event.botName.equals(botName)){
            inflateBotInfo();
        }

    }

    @Override
    public void recommendToFriend() {
        // Builds a card message from the bot's avatar key, id and nick, typed "bot", then passes
        // it to the forward flow with the view as the Activity. bot must already have been loaded
        // by inflateBotInfo.
        ChatMessageBuilder builder = MessageManager.generateDefaultCardMessageBuilder(botName, null);
        builder.setCardAvatarUrl(bot.avatarKey);
        builder.setCardAKeyID(bot.botID);
        builder.setCardNickname(bot.nick);
        builder.setCardType("bot");
        cardMessage = MessageManager.generateOneCardMessage(builder);
        // The forward tip is registered under the card's unique id, so it is set only when a card
        // was actually built.
        if(cardMessage!=null)GlobalValueProvider.setForwardTip(cardMessage.getUniqueId(), R.string.dialog_recommend_card);
        GardeRexUtils.prepareTransmitMsg(cardMessage, (Activity) view);
    }

    @Override
    public ChatMessage getCardMessage() {
        return cardMessage;
    }

    @Override
    public void stickBotSwitch(boolean stickBot) {
        // 0 unsticks. Otherwise System.currentTimeMillis() is passed as the stick time.
        long time = stickBot ? System.currentTimeMillis():0;
        BotManager.getSingleton().stickBotWithRx(botName, time)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Integer>(){

                    @Override
                    public void onNext(Integer integer) {
                        // A successful stick or unstick is announced with event type "vaASDFA";
                        // errors are only printed.
                        EventBusUtils.sendEvent(new AKBotEvent(botName, "vaASDFA"));
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

}
