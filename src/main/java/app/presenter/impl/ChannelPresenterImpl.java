/*
 * Drives the channel profile screen: it loads the channel named at construction, shows it through
 * ChannelView, and lets the user follow, unfollow, stick, clear the history of or recommend that
 * channel. The channel is taken first from ChannelManager's stored channels, then from its
 * temporary ones. Unlike the bot screen, a stored channel is still refreshed from the server, and
 * only a temporary channel skips that query. The server result is matched by name in findChannel
 * on the io thread, which also writes it back into ChannelManager, and the UI work then happens on
 * the main thread. Follow, unfollow and stick outcomes are posted as AKChannelEvent, which
 * handleAKChannelEvent turns into a reload or into closing the screen.
 */
package app.presenter.impl;

import app.im.R;
import ak.im.module.AKChannel;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.IQException;
import ak.im.sdk.manager.ChannelManager;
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

import event.AKChannelEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import view.ChannelView;

import presenter.ChannelPresenter;

import rx.RxObserver;

import java.util.ArrayList;

public class ChannelPresenterImpl extends BasePresenterImpl implements ChannelPresenter {
    private ChannelView view;
    private IBaseActivity activity;
    /**
     * Name of the channel this screen shows; it is the key for every manager call and for event
     * matching.
     */
    private String channelName;
    private String tag = "IChannelPresenterImpl";
    /**
     * Null until inflateChannelInfo runs. checkChannelAvatar, followChannel and recommendToFriend
     * read it, and it can stay null when nothing is found.
     */
    private AKChannel channel;
    /**
     * Set by recommendToFriend and returned by getCardMessage.
     */
    private ChatMessage cardMessage;

    public ChannelPresenterImpl(ChannelView view, String channelName, IBaseActivity activity) {
        this.view = view;
        this.channelName = channelName;
        this.activity = activity;
    }

    @Override
    public void toggleReceivePushSwitch() {

    }

    @Override
    public void checkChannelAvatar() {
        if(TextUtils.isEmpty(channel.avatarKey)){
            activity.showToast(R.string.not_set_avatar);
            return;
        }
        view.checkChannelAvatar(channel.avatarKey);
    }

    @Override
    public void clearHistory() {
        // Deletes the session with this channel's jid, passing "channel" as the session type.
        SessionManager.getInstance().deleteSession(GardeRexUtils.getChannelJid(channelName), "channel",
                activity, true);
    }

    @Override
    public void checkHistoryMessage() {

    }

    @Override
    public void followChannel() {
        // The dialog is closed in both onError and onComplete, so any outcome of the request
        // removes it.
        view.showPGDialog(null, StringUtils.getStrByResId(R.string.following));
        ChannelManager.getSingleton().followChannel(channelName)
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
                    public void onNext(Garderex.OpBaseResult result) {
                        int code = result.getReturnCode();
                        // Code 0 stores the current channel object in ChannelManager's map and
                        // posts an event for this channel name.
                        if(0 == code){//查看订阅成功
                            ChannelManager.getSingleton().putChannelIntoMap(channel);
                            EventBusUtils.sendEvent(new AKChannelEvent(channelName, "asdfasf")); // the page reloads, its button now opens the channel
                            view.showToast(StringUtils.getStrByResId(R.string.follow_channel_success));
                        }else {
                            // For any other code, the code, description and channel name are
                            // logged, and the description is shown as the toast.
                            Log.w(tag, "check follow code:"+code+",des:"+result.getDescription()
                                    +",channel name:"+channelName);
                            view.showToast(result.getDescription());
                        }
                    }
                });
    }

    @Override
    public String getChannelName() {
        return channelName;
    }

    @Override
    public AKChannel getChannelInfo() {
        return channel;
    }

    @Override
    public void inflateChannelInfo() {
        // If this lookup finds nothing, the temporary store is tried next. If that also fails, the
        // view is first inflated with null and the server result fills it in later.
        channel = ChannelManager.getSingleton().getChannelAnyway(channelName);
        boolean tempChannel = false;
        boolean hadLocal = true;
        if(channel == null){//进行数据填充
            hadLocal = false;
            channel = ChannelManager.getSingleton().getTempChannelByName(channelName);
            if(channel != null) tempChannel = true;
        }
        view.inflateChannelView(channel);
        // A temporary channel is shown as it is, without any server refresh.
        if(tempChannel){
            Log.w(tag, "do not need get channel info again");
            return;
        }

        // The wait dialog is shown only when there was nothing local to display. hadLocalChannel
        // carries that choice into the callbacks, which therefore close the dialog only in that
        // case.
        if(!hadLocal){
            view.showPGDialog(null, StringUtils.getStrByResId(R.string.please_wait));
        }
        final boolean hadLocalChannel = hadLocal;
        // The query and findChannel both run on the io scheduler, so ChannelManager.update happens
        // off the main thread. Only the observer's callbacks run on the main thread.
        ChannelManager.getSingleton().queryChannelFromServer(channelName, Garderex.ChannelQueryRequestType.ChannelInnerIdType)
                .subscribeOn(Schedulers.io())
                .map(this::findChannel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<AKChannel>(){

                    @Override
                    public void onNext(AKChannel channel) {
                        // The parameter shadows the field, hence the qualified assignment below.
                        // With RxJava 2, a null returned from map becomes an error, so a missing
                        // channel arrives in onError rather than here.
                        if(channel!=null){
                            ChannelPresenterImpl.this.channel = channel;
                            view.inflateChannelView(channel);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // When a stored channel was already shown, errors are only printed and the
                        // screen stays open. Otherwise the dialog closes, and the screen is
                        // finished if the channel field (onError has no parameter of that name) is
                        // still null.
                        if(!hadLocalChannel){
                            view.dismissPGDialog();
                            if(channel == null)view.finishActivity();
                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.i(tag, "query channel is complete");
                        if(!hadLocalChannel){
                            view.dismissPGDialog();
                        }
                    }
                });
    }

    // Picks the channel with this presenter's name from the server result and updates the local copy
    private AKChannel findChannel(ArrayList<AKChannel> arrayList){
        // Returns the first entry whose name equals channelName. A null list, or a list with no
        // match, gives null.
        if(arrayList!=null){
            for(AKChannel c : arrayList){
                if(c.name.equals(channelName)){
                    ChannelManager.getSingleton().update(c);
                    return c;
                }
            }

        }
        return null;
    }
    @Override
    public void unfollowChannel() {
        // Same dialog handling as followChannel: onError and onComplete both close it.
        view.showPGDialog(null, StringUtils.getStrByResId(R.string.unfollowing));
        ChannelManager.getSingleton().unfollowChannel(channelName)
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
                    public void onNext(Garderex.OpBaseResult result) {
                        int code = result.getReturnCode();
                        // On success only the in-memory map entry is removed here.
                        if(0 == code){
                            ChannelManager.getSingleton().removeChannelFromMap(channelName);
                            view.showToast(StringUtils.getStrByResId(R.string.unfollow_channel_success));
                        }else {
                            Log.w(tag, "check un-follow-r:"+result.getDescription()
                                    +",code:"+code);
                            // For return code 200107 the channel is also deleted from the
                            // database, and a "vadfasf" event is posted so that
                            // handleAKChannelEvent closes the screen. The description is still
                            // shown as a toast.
                            if(200107 == code){
                                ChannelManager.getSingleton().removeChannelFromMap(channelName);
                                ChannelManager.getSingleton().deleteAChannelFormDB(channelName);
                                EventBusUtils.sendEvent(new AKChannelEvent(channelName, "vadfasf"));
                            }
                            view.showToast(result.getDescription());
                        }
                    }
                });
    }

    @Override
    public void handleAKChannelEvent(AKChannelEvent event) {
        // Events with no channel name are dropped before any comparison.
        if(event == null || event.channelName == null){
            Log.w(tag, "handel un-follow event cancel for null name");
            return;
        }
        // For this channel, "vadfasf" closes the screen and "asdfasf" reloads the channel. No
        // other event type, including the "vaASDFA" stick event, is handled.
        if(event.channelName.equals(channelName)&&"vadfasf".equals(event.eventType)){
            //关闭当前Activity
            view.finishActivity();
        }else if("asdfasf".equals(event.eventType)&&
                event.channelName.equals(channelName)){
            inflateChannelInfo();
        }

    }

    @Override
    public void recommendToFriend() {
        // Builds a card message from the channel's avatar key, id and nick, typed "channel", and
        // passes it to the forward flow with the view cast to Activity. channel must already be
        // loaded.
        ChatMessageBuilder builder = MessageManager.generateDefaultCardMessageBuilder(channelName, null);
        builder.setCardAvatarUrl(channel.avatarKey);
        builder.setCardAKeyID(channel.channelID);
        builder.setCardNickname(channel.nick);
        builder.setCardType("channel");
        cardMessage = MessageManager.generateOneCardMessage(builder);
        // The forward tip is keyed by the card's unique id, so it is set only when a card was
        // built.
        if(cardMessage!=null)GlobalValueProvider.setForwardTip(cardMessage.getUniqueId(), R.string.dialog_recommend_card);
        GardeRexUtils.prepareTransmitMsg(cardMessage, (Activity) view);
    }

    @Override
    public ChatMessage getCardMessage() {
        return cardMessage;
    }

    @Override
    public void stickChannelSwitch(boolean stickChannel) {
        // 0 unsticks. Otherwise System.currentTimeMillis() is passed as the stick time.
        long time = stickChannel ? System.currentTimeMillis():0;
        ChannelManager.getSingleton().stickChannelWithRx(channelName, time)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Integer>(){

                    @Override
                    public void onNext(Integer integer) {
                        // A successful stick or unstick is announced with event type "vaASDFA";
                        // failures are only printed.
                        EventBusUtils.sendEvent(new AKChannelEvent(channelName, "vaASDFA"));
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
