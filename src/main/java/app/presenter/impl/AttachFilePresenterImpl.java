/*
 * Presenter for a screen that lists file messages in pages, lets the user select them, and deletes
 * or moves the selection. Each load runs a MessageManager query on an io thread and delivers the
 * result on the Android main thread. The result passes through filterDlpMessages and goes into one
 * `messages` list that the view's adapter also holds, so that list is only ever changed in place.
 * The pageType string picks the mode: it sets the sort order, the session type and which query
 * runs. A shared `loading` flag lets only one load run at a time. The next page's start position
 * comes from the list size plus dlpOffset.
 */
package app.presenter.impl;

import app.im.R;
import app.im.ContextBroadcaster;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.AttachFileManageInfo;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.IQException;
import app.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import event.MessageEvent;

import android.text.TextUtils;

import com.asim.protobuf.Garderex;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ui.AttachFileManageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import presenter.AttachFileManagePresenter;

import rx.RxObserver;

public class AttachFilePresenterImpl implements AttachFileManagePresenter {
    private AttachFileManageView view;
    /**
     * Created only in the constructor and handed to view.initAdapter. Every later change is a
     * clear, addAll or remove on this same instance, so the adapter always sees the current rows.
     */
    private List messages;
    /**
     * Passed as an extra size argument to queryMessageForCheck next to pageSize. queryForCheck
     * replaces it with its argument, and executeDefaultLoad passes the current value back in.
     */
    private int checkPageSize = 4;
    /**
     * Rows asked for per query. It is also the threshold for the refill rule in the manage
     * loaders.
     */
    private final int pageSize = 7;
    /**
     * Server total taken from a first-page result and lowered locally after deletes. It is
     * compared with the list size, plus dlpOffset for manage pages, to decide whether more pages
     * remain.
     */
    private long totalCount;
    private Observable<AttachFileManageInfo> checkObservable;
    private RxObserver checkDisposable;
    private RxObserver deleteDisposable;
    private RxObserver manageDisposable;
    private RxObserver nextManageDisposable;
    /**
     * Maps a message uniqueId to its ChatMessage and is shared with the adapter through
     * initAdapter. The map's values are the same objects held in `messages`, so remove(Object) can
     * take them out of the list by identity.
     */
    private HashMap selectedMessages;
    private String keyword;
    private Garderex.ResultSortType sortType;
    private String pageType;
    private long classifyId;
    private String sessionId;
    private String peerId;
    /**
     * Set before a load subscribes and cleared in its onNext, onComplete or onError. A second load
     * request that arrives meanwhile is dropped, not queued. Deletes and moves do not use this
     * flag.
     */
    private boolean loading;
    private String logTag = "IAttachFileManagePresenterImpl";
    /**
     * Number of selected messages that JudgeReadMsgCantSave flags. handleSelectAttachFile keeps it
     * in step with toggles, and only a successful deleteForAKCloud resets it to zero.
     */
    public int selectedOnlyReadCount = 0;
    /**
     * Running count of messages dropped by filterDlpMessages since the last first manage page. It is added to the
     * next start position so the server skips rows that were fetched but not shown. For example,
     * if 7 are fetched and 2 dropped, the list holds 5 and the next page starts at 5 + 1 + 2 = 8.
     */
    int dlpOffset = 0;

    /**
     * Only stores the mode arguments and builds the two shared collections. initData then hands
     * them to the view at once, so the view must be able to take initAdapter during construction.
     */
    public AttachFilePresenterImpl(AttachFileManageView view, String pageType, String sessionId, String peerId, long classifyId) {
        this.view = view;
        this.pageType = pageType;
        this.sessionId = sessionId;
        this.peerId = peerId;
        this.classifyId = classifyId;
        messages = new ArrayList();
        selectedMessages = new HashMap();
        initData();
    }

    /**
     * Manage modes start sorted by size, largest first; every other pageType, unknown ones
     * included, starts sorted newest first. For example, a group manage page starts with
     * SortBySizeDesc and a cloud check page falls to the last branch with SortByTimeDesc.
     */
    private void initData() {
        view.initAdapter(messages, selectedMessages);
        if (isSingleManage()) {
            sortType = Garderex.ResultSortType.SortBySizeDesc;
        } else if (isSingleCheck()) {
            sortType = Garderex.ResultSortType.SortByTimeDesc;
        } else if (isGroupManage()) {
            sortType = Garderex.ResultSortType.SortBySizeDesc;
        } else if (isGroupCheck()) {
            sortType = Garderex.ResultSortType.SortByTimeDesc;
        } else {
            sortType = Garderex.ResultSortType.SortByTimeDesc;
        }
    }

    @Override
    public Garderex.ResultSortType getSortType() {
        return this.sortType;
    }

    @Override
    public void changeSortType(Garderex.ResultSortType sortType) {
        // Only stores the value. The query methods read sortType when they run, so the change
        // takes effect on the next load.
        this.sortType = sortType;
    }

    @Override
    public void addSelectedMessage(ChatMessage msg) {
        // A null msg is logged and ignored, so no null key or value enters the map.
        if (selectedMessages != null && msg != null) {
            selectedMessages.put(msg.getUniqueId(), msg);
        } else {
            Log.w(logTag,"selected messages or msg is null:" + msg);
        }
    }

    @Override
    public void handleSelectAttachFile(int pos) {
        // pos indexes the filtered `messages` list, so it must be the adapter position of the same
        // list.
        ChatMessage msg = (ChatMessage) messages.get(pos);
        boolean isCantSaveFile = UserManager.getInstance().JudgeReadMsgCantSave(msg);
        // Tapping a selected row removes it; tapping an unselected row adds it. The read-only
        // counter follows the same toggle and is kept from going below zero.
        if (selectedMessages.containsKey(msg.getUniqueId())) {
            selectedMessages.remove(msg.getUniqueId());
            if (isCantSaveFile)
                if (selectedOnlyReadCount > 0) selectedOnlyReadCount--;
        } else {
            addSelectedMessage(msg);
            if (isCantSaveFile) selectedOnlyReadCount++;
        }
        view.refreshViewAfterSelectItem(pos, selectedMessages.size());
    }

    @Override
    public void destroy() {
        // Disposes only the four stored load and cloud-delete observers. The observers created
        // inline by the other deletes and by moveItemsToClassify are not kept, so destroy does not
        // reach them.
        if (checkDisposable != null) {
            checkDisposable.dispose();
        }
        if (deleteDisposable != null) {
            deleteDisposable.dispose();
        }
        if (manageDisposable != null) {
            manageDisposable.dispose();
        }
        if (nextManageDisposable != null) {
            nextManageDisposable.dispose();
        }
    }

    @Override
    public String getCurrentKeyword() {
        return keyword;
    }

    /**
     * Replaces the list with the first page of a manage or cloud query. The keyword argument goes
     * to the query, while the empty-result status reports the keyword field that
     * executeDefaultLoad sets.
     */
    @Override
    public void loadForManage(String keyword) {
        if (loading) {
            Log.w(logTag, "is loading.");
            return;
        }
        loading = true;
        view.setLoadStatus(1, null);
        // Disposes the previous first-page observer before a new one takes its place.
        if (manageDisposable != null) {
            manageDisposable.dispose();
        }
        manageDisposable = new RxObserver<AttachFileManageInfo>() {

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if (e instanceof IQException) {
                    GardeRexUtils.handleIQException(((IQException) e));
                }
                loading = false;
            }

            @Override
            public void onComplete() {
                Log.i(logTag, "onCompleted");
                loading = false;
            }

            @Override
            public void onNext(AttachFileManageInfo info) {
                Log.i(logTag, "onNext");
                // Cleared before the result is handled because the refill branch below calls
                // loadNextPageForManage synchronously, and that method returns at once while
                // loading is still true.
                loading = false;
                if (info == null) {
                    Log.w(logTag, "query info is null");
                    return;
                }
                totalCount = info.getTotalCount();
                List<ChatMessage> msgs = info.getmChatMsgs();
                // The old rows and the offset are dropped before the null check, so a fresh first
                // page always starts counting filtered rows from zero.
                messages.clear();
                dlpOffset = 0;
                if (msgs == null) {
                    Log.w(logTag, "msgs is null");
                    return;
                }
                if (totalCount == 0 || msgs.size() == 0) {
                    Log.i(logTag, "query info count is 0");
                    view.notifyDataSetChanged();
                    view.setLoadStatus(3, AttachFilePresenterImpl.this.keyword);
                    return;
                }

                List<ChatMessage> filterDLPMessages = filterDlpMessages(msgs);
                // The refill case: a full page of 7 came back, filtering dropped some rows, and
                // the list still holds fewer than 7. For example, if 3 of 7 are dropped, 4 rows
                // show, dlpOffset becomes 3 and the next page is requested at once. This repeats
                // while pages stay full and the list stays under 7.
                if (filterDLPMessages.size() < pageSize && msgs.size() > 0 && msgs.size() == pageSize) {
                    if (messages.size() < pageSize) {
                        if (filterDLPMessages.size() > 0) {
                            messages.addAll(filterDLPMessages);
                        }
                        view.notifyDataSetChanged();
                        loadNextPageForManage();
                        return;
                    }
                }
                messages.addAll(filterDLPMessages);
                view.notifyDataSetChanged();
                // Compares the unfiltered page size with the total, so it is true when the whole
                // result fit in this first page.
                if (msgs.size() == totalCount) {
                    view.setLoadStatus(2, null);
                }
            }
        };
        // The query runs on an io thread, the observer runs on the main thread, and the view's
        // bindAutoDispose converter wraps the subscription.
        Observable.create(emitter -> queryPageForManage(keyword, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(view.bindAutoDispose())
                .subscribe(manageDisposable);
    }

    /**
     * Appends the next check page. The stop test uses the list size alone, because the check query
     * starts at list size + 1 without dlpOffset.
     */
    @Override
    public void loadNextPageForCheck() {
        Log.i(logTag, "total count:" + totalCount + ",msg size:" + messages.size());
        if (totalCount <= messages.size()) {
            Log.w(logTag, "load all,do not need to load more.");
            view.setLoadStatus(2, null);
            return;
        }
        if (loading) {
            Log.w(logTag, "is loading.");
            return;
        }
        loading = true;
        view.setLoadStatus(1, null);
        if (checkDisposable != null) {
            checkDisposable.dispose();
        }
        checkDisposable = new RxObserver<AttachFileManageInfo>() {

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                loading = false;
            }

            @Override
            public void onComplete() {
                Log.i(logTag, "onCompleted");
                loading = false;
            }

            @Override
            public void onNext(AttachFileManageInfo info) {
                Log.i(logTag, "onNext");
                loading = false;
                if (info == null) {
                    Log.w(logTag, "query info is null");
                    return;
                }
                // Unlike the manage loaders, this one has no refill step: a page thinned by
                // filtering is appended as it is.
                List<ChatMessage> msgs = info.getmChatMsgs();
                if (msgs == null) {
                    Log.w(logTag, "msgs is null");
                    return;
                }
                messages.addAll(filterDlpMessages(msgs));
                view.notifyDataSetChanged();
            }
        };
        checkObservable = Observable.create(emitter -> queryNextPageForCheck(emitter));
        checkObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(view.bindAutoDispose())
                .subscribe(checkDisposable);
    }

    /**
     * Appends the next manage or cloud page. It is called by the view and, through the refill
     * rule, from its own onNext and from loadForManage's onNext.
     */
    @Override
    public void loadNextPageForManage() {
        Log.i(logTag, "total count:" + totalCount + ",msg size:" + messages.size());
        // Rows dropped by filtering count as already fetched. For example, with a total of 10, 6
        // rows shown and 4 dropped, 6 + 4 reaches 10 and no further query is made.
        if (totalCount <= (messages.size() + dlpOffset)) {
            Log.w(logTag, "load all,do not need to load more.");
            view.setLoadStatus(2, null);
            return;
        }
        if (loading) {
            Log.w(logTag, "is loading.");
            return;
        }
        loading = true;
        view.setLoadStatus(1, null);
        if (nextManageDisposable != null) {
            nextManageDisposable.dispose();
        }
        nextManageDisposable = new RxObserver<AttachFileManageInfo>() {

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if (e instanceof IQException) {
                    GardeRexUtils.handleIQException(((IQException) e));
                }
                loading = false;
            }

            @Override
            public void onComplete() {
                Log.i(logTag, "onCompleted");
                loading = false;
            }

            @Override
            public void onNext(AttachFileManageInfo info) {
                Log.i(logTag, "onNext");
                loading = false;
                if (info == null) {
                    Log.w(logTag, "query info is null");
                    return;
                }
                List<ChatMessage> msgs = info.getmChatMsgs();
                if (msgs == null) {
                    Log.w(logTag, "msgs is null");
                    return;
                }
                List<ChatMessage> filterDLPMessages = filterDlpMessages(msgs);
                // The same refill rule as the first page. The recursive call works because loading
                // was cleared earlier in this onNext.
                if (filterDLPMessages.size() < pageSize && msgs.size() > 0 && msgs.size() == pageSize) {
                    if (messages.size() < pageSize) {
                        if (filterDLPMessages.size() > 0) {
                            messages.addAll(filterDLPMessages);
                        }
                        view.notifyDataSetChanged();
                        loadNextPageForManage();
                        return;
                    }
                }
                messages.addAll(filterDLPMessages);
                view.notifyDataSetChanged();
            }
        };
        Observable.create(emitter -> queryNextPageForManage(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(view.bindAutoDispose())
                .subscribe(nextManageDisposable);
    }

    @Override
    public long getTotalCount() {
        return totalCount;
    }

    /**
     * The cloud page and both single-chat page types map to single chat. Everything else,
     * including both group page types and any unknown pageType, maps to group chat.
     */
    @Override
    public String getSessionType() {
        String sessionType;
        if (!"ak_cloud_check".equals(pageType)
                && !"single_ak_cloud_manage".equals(pageType)
                && !"single_ak_cloud_check".equals(pageType)) {
            sessionType = "session_groupchat";
        } else {
            sessionType = "session_singlechat";
        }
        return sessionType;
    }

    /**
     * Groups the selection into DeleteBatch items on an io thread. The view then broadcasts each
     * batch with the session type. Rows are not removed from `messages` here.
     */
    @Override
    public void deleteForSingleOrGroupManage() {
        view.showLoading(true);
        Observable.<DeleteBatch>create(emitter -> buildDeleteBatches(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<DeleteBatch>() {
                    @Override
                    public void onComplete() {
                        view.showLoading(false);
                        Log.i(logTag, "onCompleted");
                    }

                    @Override
                    public void onNext(DeleteBatch value) {
                        if (value != null) {
                            view.sendBroadcast(getSessionType(), value.target, value.uniqueIds);
                            // Runs once per batch: the total drops by the current selection size,
                            // and then the selection is cleared.
                            totalCount = totalCount - selectedMessages.size();
                            if (totalCount > 0) {
                                view.setLoadStatus(2, null);
                            } else {
                                view.setLoadStatus(3, keyword);
                            }
                            view.refreshIsNeedSelect(false);
                            view.notifyDataSetChanged();
                            selectedMessages.clear();
                        } else {
                            Log.i(logTag, "delete no msgs");
                        }
                    }
                });
    }

    @Override
    public void deleteForAKCloud() {
        if (deleteDisposable != null) {
            deleteDisposable.dispose();
        }

        deleteDisposable = new RxObserver<String>() {
            @Override
            public void onNext(String result) {
                if ("success".equals(result)) {
                    // Removes each selected object from the shared list by identity, using the
                    // map's values.
                    for (String uniqueId : (Set<String>) selectedMessages.keySet()) {
                        messages.remove(selectedMessages.get(uniqueId));
                    }
                    AsimMiYunClassifyItem classifyItem = MessageManager.getInstance().getClassifyItem(classifyId);
                    // The cached classify count is lowered only on the cloud page, where
                    // classifyId refers to the shown classify.
                    if (classifyItem != null && isAKCloud()) {
                        long remainingCount = classifyItem.getCount() - selectedMessages.size();
                        classifyItem.setCount(remainingCount);
                    }

                     totalCount = totalCount - selectedMessages.size();
                    if (totalCount > 0) {
                        view.setLoadStatus(2, null);
                    } else {
                        view.setLoadStatus(3, keyword);
                    }
                    view.refreshIsNeedSelect(false);
                    view.notifyDataSetChanged();
                    selectedMessages.clear();
                    selectedOnlyReadCount = 0;
                }
            }
        };
        Observable.create(emitter -> deleteMsgsOnServer(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleteDisposable);
    }

    /**
     * Removes downloaded files but keeps the rows, so totalCount is not changed. Only the status
     * and selection are refreshed.
     */
    @Override
    public void deleteLocal() {
        view.showLoading(true);
        Observable.<String>create(emitter -> deleteLocalFiles(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<String>() {
                    @Override
                    public void onComplete() {
                        view.showLoading(false);
                    }

                    @Override
                    public void onNext(String result) {
                        if (totalCount > 0) {
                            view.setLoadStatus(2, null);
                        } else {
                            view.setLoadStatus(3, keyword);
                        }
                        view.refreshIsNeedSelect(false);
                        view.notifyDataSetChanged();
                        selectedMessages.clear();
                        view.showToast(R.string.delete_success);
                    }
                });
    }

    /**
     * One broadcast unit: a conversation target and the unique ids of the messages to delete in
     * it.
     */
    public static class DeleteBatch {
        public String target;
        public ArrayList uniqueIds;

        DeleteBatch(String target, ArrayList uniqueIds) {
            this.target = target;
            this.uniqueIds = uniqueIds;
        }
    }
    
    /**
     * Collects server sequence numbers for the selected messages. Null entries and numbers below 1
     * are logged and skipped. Whatever delSingleChatMsgToServer returns for peerId and that list
     * is emitted as the single result, even when the list is empty.
     */
    private void deleteMsgsOnServer(ObservableEmitter emitter) {
        
        List<Long> msgSeqNOs = new ArrayList<>();
        for (String uniqueId : (Set<String>) selectedMessages.keySet()) {
            if(selectedMessages.get(uniqueId)==null) {
                Log.w(logTag,"Selected ChatMsg is null");
                continue;
            }
            long msgSeqNO = ((ChatMessage) selectedMessages.get(uniqueId)).getmSeqNO();
            Log.i(logTag,"msg uniqueId:" + uniqueId + ",msgSeqNO:" + msgSeqNO);
            if (msgSeqNO < 1) {
                Log.w(logTag,"msgSeqNO is error. msg uniqueId:" + uniqueId);
                continue;
            }
            msgSeqNOs.add(msgSeqNO);
        }
        emitter.onNext(MessageManager.getInstance().delSingleChatMsgToServer(peerId, msgSeqNOs));
        emitter.onComplete();
    }

    /**
     * Group sessions are grouped by sender (getFrom), but every batch uses the getWith of the last
     * message visited as its target. For example, A1 and A2 from one sender and B1 from another in
     * group g give two batches to g: [A1, A2] and [B1].
     */
    private void buildDeleteBatches(ObservableEmitter emitter) {
        Log.i(logTag, "delete msg size:" + selectedMessages.size());
        if ("session_groupchat".equals(getSessionType())) {
            String to = "";
            Map<String, ArrayList<String>> uniqueIdMaps = new HashMap<>();
            for (String uniqueId : (Set<String>) selectedMessages.keySet()) {
                ChatMessage msg = (ChatMessage) selectedMessages.get(uniqueId);
                if(msg==null) {
                    Log.w(logTag,"Selected ChatMsg is null");
                    continue;
                }
                to = msg.getWith();
                if (uniqueIdMaps.get(msg.getFrom()) != null) {
                    uniqueIdMaps.get(msg.getFrom()).add(msg.getUniqueId());
                } else {
                    ArrayList<String> uniqueIds = new ArrayList<>();
                    uniqueIds.add(msg.getUniqueId());
                    uniqueIdMaps.put(msg.getFrom(), uniqueIds);
                }
            }
            for (String from : uniqueIdMaps.keySet()) {
                emitter.onNext(new DeleteBatch(to, uniqueIdMaps.get(from)));
            }
        } else if ("session_singlechat".equals(getSessionType())) {
            Map<String, ArrayList<String>> uniqueIdMaps = new HashMap<>();
            for (String uniqueId : (Set<String>) selectedMessages.keySet()) {
                ChatMessage msg = (ChatMessage) selectedMessages.get(uniqueId);
                if(msg==null) {
                    Log.w(logTag,"Selected ChatMsg is null");
                    continue;
                }
                if (uniqueIdMaps.get(msg.getWith()) != null) {
                    uniqueIdMaps.get(msg.getWith()).add(msg.getUniqueId());
                } else {
                    ArrayList<String> uniqueIds = new ArrayList<>();
                    uniqueIds.add(msg.getUniqueId());
                    uniqueIdMaps.put(msg.getWith(), uniqueIds);
                }
            }
            for (String to : uniqueIdMaps.keySet()) {
                emitter.onNext(new DeleteBatch(to, uniqueIdMaps.get(to)));
            }
        }
        emitter.onComplete();
    }

    /**
     * For each selected message: mark the attachment as undownloaded, delete the unzipped folder
     * of a directory message, delete the source file if its path checks valid, post a MessageEvent
     * and save the message asynchronously. "success" is then emitted without checking the
     * deletions.
     */
    private void deleteLocalFiles(ObservableEmitter emitter) {
        for (String uniqueId : (Set<String>) selectedMessages.keySet()) {
            ChatMessage msg = (ChatMessage) selectedMessages.get(uniqueId);
            if (msg == null) {
                Log.w(logTag,"Selected ChatMsg is null");
                continue;
            }
            msg.getAttachment().setFileStatus("undownload");
            if (msg.isDirectory()) {
                FileUtil.deleteFile(GardeRexUtils.getUnzipFolderPath(msg));
            }
            if (FileUtil.checkPathValid(msg.getAttachment().getSrcUri())) {
                FileUtil.deleteFile(msg.getAttachment().getSrcUri());
            }
            EventBusUtils.sendEvent(new MessageEvent(msg));
            MessageManager.getInstance().updateIMMessageAsync(msg);
        }
        emitter.onNext("success");
        emitter.onComplete();
    }

    /**
     * Always asks for rows 1 to pageSize. The cloud page queries by classifyId; other pages query
     * by getName() and the session type. If info is null, only onComplete fires, which clears
     * loading.
     */
    private void queryPageForManage(String keyword, ObservableEmitter emitter) {
        String sessionType = getSessionType();
        AttachFileManageInfo info;
        if (isAKCloud()) {
            info = MessageManager.getInstance().queryAKCloudMessageFromServer(classifyId, 1, pageSize, keyword, sortType);
        } else {
            info = MessageManager.getInstance().queryMessageForManage(getName(), sessionType, 1, pageSize, keyword, sortType);
        }

        if (info != null) {
            List<ChatMessage> msgs = info.getmChatMsgs();
            List<ChatMessage> newList = new ArrayList();
            // prefer the locally stored copy of each message
            for (IMMessage msg : msgs) {
                ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(msg.getUniqueId());
                if (chatMessage != null) {
                    newList.add(chatMessage);
                } else {
                    newList.add((ChatMessage) msg);
                }
            }
            // The merged copies are written back into info's own list, so the observer reads them
            // through getmChatMsgs.
            info.getmChatMsgs().clear();
            info.getmChatMsgs().addAll(newList);
            emitter.onNext(info);
        }
        emitter.onComplete();
    }

    private void queryNextPageForCheck(ObservableEmitter emitter) {
        // Starts at list size + 1, with no dlpOffset, and reads the keyword field, not a
        // parameter.
        AttachFileManageInfo info = MessageManager.getInstance().queryMessageForCheck(peerId,getCurrentCount() + 1, pageSize, checkPageSize, keyword, sortType);
        emitter.onNext(info);
        emitter.onComplete();
    }

    private void queryNextPageForManage(ObservableEmitter emitter) {
        String sessionType = getSessionType();
        AttachFileManageInfo info;
        Log.i(logTag,"offset is "+dlpOffset);
        // A 1-based start that skips both the shown rows and the rows dropped by filtering. For
        // example, 4 shown and 3 dropped give a start of 8.
        long currentCount = getCurrentCount() + 1 + dlpOffset;
        String name = getName();
        if (isAKCloud()) {
            info = MessageManager.getInstance().queryAKCloudMessageFromServer(classifyId, currentCount, pageSize, keyword, sortType);
        } else if (isGroupCheck()) {
            info = MessageManager.getInstance().queryMessageForManage(name, sessionType, currentCount, pageSize, keyword, sortType);
        } else {
            info = MessageManager.getInstance().queryMessageForManage(name, sessionType, currentCount, pageSize, keyword, sortType);
        }
        if (info != null){
            emitter.onNext(info);
        }
        emitter.onComplete();
    }

    @Override
    public String getName() {
        if (sessionId == null) {
            Log.w(logTag,"with is null");
            return null;
        }
        return sessionId.split("@")[0];
    }

    /**
     * Starts the check query at position 1 with both sizes and the keyword field.
     */
    private void queryFirstPageForCheck(ObservableEmitter emitter) {
        AttachFileManageInfo info = MessageManager.getInstance().queryMessageForCheck(peerId, 1, pageSize,checkPageSize, keyword, sortType);
        if (info != null) {
            emitter.onNext(info);
        }
        emitter.onComplete();
    }

    /**
     * Counts only the filtered rows in the list. The manage paging adds dlpOffset to this itself.
     */
    @Override
    public long getCurrentCount() {
        if (messages == null) {
            return 0;
        }
        return messages.size();
    }

    /**
     * The pageSize argument replaces checkPageSize, not the field pageSize of 7. The keyword
     * argument is not passed on: queryFirstPageForCheck reads the keyword field.
     */
    @Override
    public void queryForCheck(String keyword, int pageSize) {
        if (loading) {
            Log.w(logTag, "is loading.");
            return;
        }
        loading = true;
        view.setLoadStatus(1, null);
        if (checkDisposable != null) {
            checkDisposable.hashCode();
        }
        // Stored before subscribing, because the io-thread query reads checkPageSize when it runs.
        checkPageSize = pageSize;
        checkDisposable = new RxObserver<AttachFileManageInfo>() {

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                loading = false;
            }

            @Override
            public void onComplete() {
                Log.i(logTag, "onCompleted");
                loading = false;
            }

            @Override
            public void onNext(AttachFileManageInfo info) {
                Log.i(logTag, "onNext");
                loading = false;
                if (info == null) {
                    Log.w(logTag, "query info is null");
                    return;
                }
                totalCount = info.getTotalCount();
                List<ChatMessage> msgs = info.getmChatMsgs();
                messages.clear();
                if (msgs == null) {
                    Log.w(logTag, "msgs is null");
                    return;
                }
                if (totalCount == 0 || msgs.size() == 0) {
                    Log.i(logTag, "query info count is 0");
                    view.notifyDataSetChanged();
                    view.setLoadStatus(3, AttachFilePresenterImpl.this.keyword);
                    return;
                }
                messages.addAll(filterDlpMessages(msgs));
                view.notifyDataSetChanged();
                // true when the unfiltered first page already holds every row.
                if (msgs.size() == totalCount) {
                    view.setLoadStatus(2, null);
                }
            }
        };
        checkObservable = Observable.create(emitter -> queryFirstPageForCheck(emitter));
        checkObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(view.bindAutoDispose())
                .subscribe(checkDisposable);
    }

    // Keeps only messages whose source file may be shown and that are not burn-after-read;
    // the number of dropped messages is added to the paging offset.
    private List<ChatMessage> filterDlpMessages(List<ChatMessage> msgs) {
        // Filters a copy so the caller's list keeps its size, and the difference gives the number
        // of rows dropped.
        List<ChatMessage> messageList = new ArrayList<>(msgs);
        for (Iterator<ChatMessage> it = messageList.iterator(); it.hasNext();){
            ChatMessage msg = it.next();
            // A burn-after-read message is dropped even when showDLPSourceFile allows it.
            boolean needDlpControl = "burn_after_read".equals(msg.getDestroy());
            if (!DLPManger.showDLPSourceFile(msg)||needDlpControl){
                it.remove();
            }
        }
        // This accumulates on every call, including check loads and refills, and is reset only
        // when a first manage page arrives.
        dlpOffset+=msgs.size()-messageList.size();
        Log.i(logTag,"removeDLPFileChatMessage offset is "+dlpOffset);
        return messageList;
    }

    @Override
    public boolean isAKCloud() {
        return "ak_cloud_check".equals(pageType);
    }

    @Override
    public boolean isSingleCheck() {
        return "single_ak_cloud_check".equals(pageType);
    }

    @Override
    public boolean isSingleManage() {
        return "single_ak_cloud_manage".equals(pageType);
    }

    @Override
    public boolean isGroupCheck() {
        return "group_ak_cloud_check".equals(pageType);
    }

    @Override
    public boolean isGroupManage() {
        return "group_ak_cloud_manage".equals(pageType);
    }

    @Override
    public boolean isSingleOrGroupManage() {
        return (isSingleManage() || isGroupManage()) ? true : false;
    }

    @Override
    public boolean isSingleOrGroupCheck() {
        return (isGroupCheck() || isSingleCheck()) ? true : false;
    }

    @Override
    public boolean isSelectOtherOnlyReadMsg() {
        // true when at least one counted read-only message is selected.
        return (selectedOnlyReadCount > 0) ? true : false;
    }

    /**
     * Only group page types check roles. The group is looked up by getName(); if it is not found,
     * the answer is false. Otherwise the group's own isOwnerOrManager decides for the current
     * username.
     */
    @Override
    public boolean isGroupOwnerOrManager() {
        if (isGroupCheck() || isGroupManage()) {
            Group g = GroupManager.getInstance().getGroupBySimpleName(getName());
            if (g == null) {
                Log.w(logTag,"g is null");
                return false;
            }
            return g.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
        }
        return false;
    }

    /**
     * The parameter hides the field of the same name, so the removal, the count changes and the
     * final clear all act on the map passed in.
     */
    @Override
    public void moveItemsToClassify(long moveToParentId, HashMap<String, ChatMessage> selectedMessages) {
        // Moving into the classify already shown only shows a toast, and nothing is sent.
        if(moveToParentId==classifyId){
            Log.e(logTag,"already in this classify,so return");
            view.getIBase().showToast(R.string.msg_already_in_miyun);
            return;
        }
        view.showLoading(true);
        List<Long> seqNoList=new ArrayList<>();
        for (Map.Entry<String,ChatMessage> entry: selectedMessages.entrySet()){
            seqNoList.add(entry.getValue().getmSeqNO());
        }
        MessageManager.getInstance().resetMsgsDirectory(moveToParentId,seqNoList).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Boolean>() {

                    @Override
                    public void onNext(Boolean isSuccess) {
                        if(isSuccess){
                            // Removes the moved rows from the shared list by identity with the
                            // map's values.
                            for(String uniqueid:selectedMessages.keySet()){
                                messages.remove(selectedMessages.get(uniqueid));
                            }
                            AsimMiYunClassifyItem classifyItem = MessageManager.getInstance().getClassifyItem(classifyId);
                            // Both cached counts move by the selection size, so the source loses
                            // and the target gains the same number.
                            AsimMiYunClassifyItem moveToItem = MessageManager.getInstance().getClassifyItem(moveToParentId);
                            if (classifyItem!=null)
                            {
                                long remainingCount = classifyItem.getCount() - selectedMessages.size();
                                classifyItem.setCount(remainingCount);
                                view.refreshMiyunClassifyTitle(remainingCount);
                            }
                            if(moveToItem!=null){
                                moveToItem.setCount(moveToItem.getCount()+selectedMessages.size());
                            }
                            view.refreshViewAfterDeleteFiles();
                        }else{
                            view.showToast(ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.miyun_classify_move_fail));
                        }
                        // Runs after both success and failure, so the passed map is emptied either
                        // way.
                        view.showLoading(false);
                        selectedMessages.clear();
                    }
                });
    }

    @Override
    public void executeDefaultLoad(String keyword) {
        // A keyword of two or more characters is stored and searched, and null or empty clears the
        // search and reloads. A single character, such as "a", is only logged and starts no load.
        if (!TextUtils.isEmpty(keyword) && keyword.length() >= 2) {
            this.keyword = keyword;
            // Only the single-chat check page uses the check query; every other mode, the cloud
            // and group check pages included, goes through loadForManage.
            if (isSingleCheck()) {
                queryForCheck(keyword, checkPageSize);
            } else {
                loadForManage(keyword);
            }
        } else if (TextUtils.isEmpty(keyword)) {
            this.keyword = null;
            if (isSingleCheck()) {
                queryForCheck(null, checkPageSize);
            } else {
                loadForManage(null);
            }
        } else {
            Log.w(logTag, "other br do not do sth:" + keyword);
        }
    }

    @Override
    public void cancelQuery() {
        // Cancels only a check load. loading is cleared only when a check observer exists.
        if (checkDisposable != null) {
            checkDisposable.dispose();
            this.loading = false;
        }
    }
}
