/*
 * Lets the user file chat messages into cloud vault folders. queryMiyunClassify loads the folder
 * list on an io thread, from the server or, when the server returns null, from two local defaults.
 * It replaces MessageManager's cached folders with that list, then shows the tool view for the
 * given messages on the main thread. moveItemsToClassify sends the messages' sequence numbers to
 * MessageManager. On success it raises the cached count of the target folder, shows a toast for
 * either outcome, and closes the loading indicator and tool view.
 */
package app.presenter.impl;

import app.im.R;
import app.im.ContextBroadcaster;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import com.asim.protobuf.Garderex;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ui.MiYunView;

import java.util.ArrayList;
import java.util.List;

import headerView.MiYunPresenter;

import rx.RxObserver;

public class MiYunPresenterImpl implements MiYunPresenter {

    /**
     * Holds only the observer of the latest folder query, so destory disposes that subscription
     * and not the ones created by moveItemsToClassify.
     */
    private RxObserver disposable;
    private MiYunView  view;
    private IBaseActivity  chatView;

    public MiYunPresenterImpl(MiYunView view, String miyunName, IBaseActivity  chatView) {
        this.view = view;
        this.chatView = chatView;
    }

    /** 从服务端获取云盘目录，失败时使用默认目录 **/
    private ArrayList fetchClassifyItems() {
        Log.i("MiYunManagerInChatActivityImpl","start get classify from server");
        List<Garderex.MiyunDirectory> resultList = MessageManager.getInstance().queryClassifyFromServer();

        ArrayList<AsimMiYunClassifyItem> items = new ArrayList<>();

        // Only a null result triggers the fallback: two folders with ids 0 and 1, parent 0 and
        // count 0, named from string resources. An empty server list yields an empty result.
        if (resultList == null) {

            AsimMiYunClassifyItem item = new AsimMiYunClassifyItem();

            item.setDirectoryId(0L)
                    .setParentId(0L)
                    .setCount(0L)
                    .setName( ResourceUtils.getString(
                            ContextBroadcaster.getResource(),R.string.miyun_classify_default));
            items.add(item);

            item = new AsimMiYunClassifyItem();

            item.setDirectoryId(1L)
                    .setParentId(0L)
                    .setCount(0L)
                    .setName( ResourceUtils.getString(
                            ContextBroadcaster.getResource(),R.string.miyun_classify_collection) );
            items.add(item);
        } else {
            // Copies each server directory field by field, taking parentId from the directory's
            // parentDirectoryId.
            for (Garderex.MiyunDirectory miyunDirectory : resultList) {
                AsimMiYunClassifyItem item = new AsimMiYunClassifyItem();
                item.setName(miyunDirectory.getName());
                item.setCount(miyunDirectory.getCount());
                item.setDirectoryId(miyunDirectory.getDirectoryId());
                item.setParentId(miyunDirectory.getParentDirectoryId());

                items.add(item);
            }
        }
        return items;
    }

    /** 缓存所有云盘目录信息到MessageManager中，并发射到订阅者那里 **/
    private void emitClassifyItems(ObservableEmitter emitter) {
        ArrayList<AsimMiYunClassifyItem> items = fetchClassifyItems();

        // Clearing first makes the cache match exactly this fetch, so folders from earlier queries
        // don't linger or get added twice.
        MessageManager.getInstance().clearClassifyItems();

        //放到内存中
        for (AsimMiYunClassifyItem item : items) {
            MessageManager.getInstance().addOneClassifyItem(item);
        }

        // Emits the whole list once and then completes, so the subscriber's onNext runs a single
        // time per query.
        emitter.onNext(items);
        emitter.onComplete();
    }

    @Override
    public void destory() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /** 把某一条消息移动到对应的目录下 **/
    @Override
    public void moveItemToClassify(long classifyId, ChatMessage chatMessage) {
        List<ChatMessage> chatMessages = new ArrayList<>();
        chatMessages.add(chatMessage);

        moveItemsToClassify(classifyId,chatMessages);
    }

    /** 移动多条消息到云盘中的某个目录 **/
    @Override
    public void moveItemsToClassify(final long directoryId, List<ChatMessage> messageList) {
        // Null or empty input returns before showLoading(true), so the loading indicator is never
        // left on with nothing to move.
        if (messageList == null || messageList.size() == 0){
            Log.w("MiYunManagerInChatActivityImpl","empty list");
            return;
        }
        view.showLoading(true);
        // The move request carries only each message's sequence number, in list order.
        List<Long> seqList = new ArrayList<>(messageList.size());
        for (ChatMessage chatMessage : messageList) {
            seqList.add(chatMessage.getmSeqNO());
        }

        MessageManager.getInstance()
                .resetMsgsDirectory(directoryId,seqList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean isSuccess) {
                        if (isSuccess) {
                            //更新数据
                            AsimMiYunClassifyItem itemToUpdate = MessageManager.getInstance()
                                    .getClassifyItem(directoryId);
                            chatView.showToast(R.string.miyun_classify_move_success);

                            if (itemToUpdate != null) {
                                // Updates only the cached count, with no refetch. For example, a
                                // folder with count 5 that receives 3 messages becomes 8. A folder
                                // missing from the cache is skipped, but the success toast still
                                // shows.
                                itemToUpdate.setCount(itemToUpdate.getCount() + seqList.size());
                            }
                        } else {
                            chatView.showToast(R.string.miyun_classify_move_fail);
                        }
                        // Runs on both success and failure, ending the loading state and hiding
                        // the tool view.
                        view.showLoading(false);
                        view.showToolView(false,null);
                    }
                });
    }

    /** 查询云盘目录信息 **/
    @Override
    public void queryMiyunClassify(ChatMessage chatMessage){
        List<ChatMessage> messageList = new ArrayList<>();
        messageList.add(chatMessage);
        queryMiyunClassify(messageList);
    }

    /** 查询云盘目录信息 **/
    @Override
    public void queryMiyunClassify(final List<ChatMessage> messageList) {
        // Assigning here replaces any earlier observer reference, so destory reaches only this
        // one.
        disposable = new RxObserver<ArrayList<AsimMiYunClassifyItem>>() {
            @Override
            public void onNext(ArrayList<AsimMiYunClassifyItem> miyunDirectories) {
                view.showToolView(true, messageList);
                view.showLoading(false);
            }
        };
        // subscribeOn applies to the create block wherever it sits in the chain, so the fetch and
        // cache update run on io. observeOn delivers onNext on the main thread for the view calls.
        Observable.create(emitter -> emitClassifyItems(emitter))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(disposable);
    }
}
