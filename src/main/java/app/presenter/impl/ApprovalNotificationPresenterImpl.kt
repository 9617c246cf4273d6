/*
 * Loads approval-notice chat messages page by page for an ApprovalView and keeps them in step with
 * the server. Each load is one RxJava chain that moves between io and main threads. It queries a
 * page of 20, looks up unknown users, hands the list to the view, then pulls delete and hide
 * statuses for the page's sequence range. The first load also pulls messages the local store
 * lacks. The shared messagePool holds the page whose statuses were last requested, pageIndex sets
 * the next page's offset, and every subscription goes into one CompositeDisposable that destroy
 * clears.
 */
package app.presenter.impl

import ak.im.module.AKSessionBean
import ak.im.module.ChatMessage
import ak.im.module.MessagePool
import ak.im.module.User
import ak.im.sdk.manager.ApprovalNotificationManger
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.WorkflowManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.DateUtils
import ak.im.utils.Log

import com.google.gson.internal.LinkedTreeMap

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import view.ApprovalView

import presenter.ApprovalNotificationPresenter

import rx.RxObserver

class ApprovalNotificationPresenterImpl constructor(mView: ApprovalView)
    : ApprovalNotificationPresenter {
    private val disposables: CompositeDisposable = CompositeDisposable()
    private val view = mView
    /**
     * Resolved once at construction from the approval-notification "with" id. When it is null, the
     * status sync and the missing-message pull return the list unchanged.
     */
    private val session: AKSessionBean?= SessionManager.getInstance().getAKSession(getNotificationWith())
    /**
     * Holds the messages whose statuses are being synced. updateMessageStatus refills it and
     * syncMessageStatus reads and prunes it, so a later page replaces the earlier page's entries.
     */
    private val messagePool = MessagePool()
    /**
     * Filled only by loadMissingMessages with everything it pulls. onApprovalsLoaded checks
     * whether it is empty to decide on a second view refresh.
     */
    private val approvalMessages = mutableListOf<ChatMessage>()
    private var nextOffset = 0
    /**
     * Counts pages appended after the first one. Each full load resets it to 0, and each
     * successful loadNextPage increases it.
     */
    private var pageIndex = 0


    /**
     * Offline, or without a session, the list passes through untouched. Otherwise a local pool
     * built from the list gives the highest sequence number, and the pull starts at the session's
     * last seq. The count passed is negated. With an empty pool it is last - first + 1, so last
     * 100 and first 1 give 100. Otherwise it is the gap to the session's last seq, at least 20: a
     * gap of 10 gives 20 and a gap of 50 gives 50.
     */
    private fun loadMissingMessages(list: MutableList<ChatMessage>): MutableList<ChatMessage>{
        if(!isNetworkAvailable()){
            return list
        }
        if (session == null) {
            return list
        }
        val messagePool = MessagePool()
        for (chatMessage in list) {
            messagePool.addOneMessage(chatMessage)
        }
        // pull from the server when the pool is empty or behind the session's last message
        val needPull = messagePool.size() == 0 || messagePool.biggestSeqNOMessage.getmSeqNO() < session?.lastMessageSeqNo!!
        val biggestSeq = session?.lastMessageSeqNo!!
        val smallestSeq = if(messagePool.size()== 0) {
            session?.lastMessageSeqNo!!- session?.firstMessageSeqNo!! + 1
        }else{
            val size = session?.lastMessageSeqNo!!-messagePool.biggestSeqNOMessage.getmSeqNO()
            if(size <= 20){
                20L
            }else{
                size
            }
        }
        if (needPull) {
            val pullMsgs = MessageManager.pullSingleChatMessage(session?.sessionId!!, biggestSeq, -smallestSeq, "approval_notice")
            // A non-empty pull replaces the list with at most its first 20 messages. All pulled
            // messages go into approvalMessages.
            if(pullMsgs!= null && pullMsgs.size > 0) {
                list.clear()
                for (i in 1..20) {
                    if (pullMsgs.size >= i) {
                        list.add(pullMsgs[i - 1])
                    } else {
                        break
                    }
                }
                approvalMessages.addAll(pullMsgs)
            }
        }
        return list
    }

    /**
     * The list is ignored. Only a successful page moves the counter.
     */
    private fun incrementPageIndex(list: MutableList<ChatMessage>) {
        pageIndex++
    }

    private fun logException(e: Throwable) {
       GardeRexUtils.logException(e)
    }

    private fun fetchUnknownUsers(list: MutableList<ChatMessage>):MutableList<ChatMessage>{
       return fetchStrangerUsers(list)
    }

    private fun appendData(list: MutableList<ChatMessage>): MutableList<ChatMessage> {
       return view.addData(list)
    }

    private fun updateStatusesAfterAppend(list: MutableList<ChatMessage>): MutableList<ChatMessage> {
      return updateMessageStatus(list)
    }

    private fun syncMessageStatus(smallestSeq:Long, biggestSeq:Long) {
        // queryMessageStatus runs on io and its result is applied on the main thread. The
        // disposable is registered at subscribe time so that destroy can cancel it.
        Observable.create<List<ChatMessage>> {
            queryMessageStatus(smallestSeq,biggestSeq,it)
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { disposables.add(it) }
                .subscribe(object : RxObserver<List<ChatMessage>>() {
                    override fun onNext(list: List<ChatMessage>) {
                        for (chatMessage in list) {
                            val updateMsgId = chatMessage.uniqueId
                            val msgInPool = messagePool.getOneMessage(updateMsgId)
                            // Statuses for messages missing from the pool are skipped with a
                            // warning. This can happen when a later page refilled the pool before
                            // this reply arrived.
                            if (msgInPool == null) {
                                Log.w(TAG, "msgInPool is empty,some error happen,this msg should be exist in message pool：$updateMsgId")
                                continue
                            }
                            val updateStatus = chatMessage.status
                            // Only "delete" and "hide" change anything: the message leaves both
                            // the pool and the view. Other statuses are ignored, but the view is
                            // notified once after the loop either way.
                            if ("delete" == updateStatus || "hide" == updateStatus) {
                                messagePool.removeOneMessage(updateMsgId)
                                view.deleteMessage(msgInPool)
                            }
                        }
                        view.notifyDataChanged()
                    }
                })
    }

    private fun queryMessageStatus(smallestSeq:Long, biggestSeq:Long, subscriber: ObservableEmitter<List<ChatMessage>>) {
        val session = session
        // Without a session nothing is emitted and the emitter is not completed.
        if (session == null) {
            Log.w(TAG,"session info is null")
            return
        }
        val list = MessageManager.pullChatMessageStatus(session.sessionId, smallestSeq, biggestSeq)
        // A null reply emits nothing but still completes, so onNext is not called.
        if (list != null) {
            subscriber.onNext(list)
        }
        subscriber.onComplete()
    }

    private fun updateMessageStatus(list: MutableList<ChatMessage>):MutableList<ChatMessage> {
        val curSession = this.session
        if (curSession == null) {
            Log.w(TAG,"updateMsgsStatus session is null")
            return list
        }
        if(!isNetworkAvailable()){
            Log.w(TAG,"updateMsgsStatus network is not available")
            return list
        }
        if(list.size == 0){
            Log.w(TAG,"updateMsgsStatus list is empty")
            return list
        }
        // Clearing first makes the pool match exactly this list, so the range sent covers only
        // these messages. For example, seqs 41..60 query 41..60.
        messagePool.clear()
        for (chatMessage in list) {
            messagePool.addOneMessage(chatMessage)
        }
        syncMessageStatus(messagePool.smallestSeqNOMessage.getmSeqNO(),messagePool.biggestSeqNOMessage.getmSeqNO())
        return list
    }

    private fun getNotificationWith():String{
        return ApprovalNotificationManger.getInstance().approvalNotificationWith
    }

    /**
     * Adds to [accounts] every value of [workflowAttributes], except values of
     * fields of type `"user"` whose user is already known.
     */
    private fun collectMissingUsers(
            workflowdefineid: String,
            accounts: ArrayList<String>,
            workflowAttributes: LinkedTreeMap<Any?, Any?>
    ) {
        // Keys are cast to String. A field is looked up as a user only when its base field type is
        // "user". A field with no known base field, or with any other type, counts as missing, so
        // {reason: "late"} adds "late".
        for (item in workflowAttributes.keys) {
            val name = workflowAttributes.get(item).toString()
            val baseField = WorkflowManager.getInstance()
                    .getBaseFieldByWorkflowIdAndFieldId(workflowdefineid, item as String)
            val type = baseField?.type ?: ""
            val user = if (type == "user") {
                UserManager.getInstance().getUserInfoByName(name, false, false)
            } else null
            if (user == null) {
                accounts.add(name)
            }
        }
    }

    /**
     * Collects the authors and form values of the approval notices that are
     * not known users and queries them as strangers.
     */
    private fun fetchStrangerUsers(list: MutableList<ChatMessage>): MutableList<ChatMessage> {
        // Each message adds its author if unknown, then any form values. accounts is not
        // de-duplicated.
        if (!list.isEmpty()) {
            val manager = UserManager.getInstance()
            val accounts = ArrayList<String>()
            for (i in list) {
                val u = manager.getUserInfoByName(i.approvalNoticeInfo.author, false, false)
                if (u == null)
                    accounts.add(i.approvalNoticeInfo.author)
                if (i.approvalNoticeInfo.data == null) continue
                val map = i.approvalNoticeInfo.data as LinkedTreeMap<Any?, Any?>
                val workflowdefineid = i.approvalNoticeInfo.workflowdefineid
                collectMissingUsers(workflowdefineid, accounts, map)
            }
            if (accounts.size > 0) {
                // The result is handled in callbacks rather than awaited: found users are cached
                // through addStrangersToRam and errors are only logged.
                disposables.add(UserManager.getInstance().queryStrangerUser(accounts).subscribe({ list -> addStrangersToRam(list) }, { e -> logException(e) }))
            }
        }
        return list
    }

    private fun addStrangersToRam(list: List<User>) {
        for (u in list) {
            UserManager.getInstance().addOneStrangerIntoRam(u)
        }
    }

    private fun isNetworkAvailable(): Boolean {
        return XMPPConnectionManager.getInstance().isEffective
    }

    override fun clearUnread() {
        // Online, the unread count is cleared remotely and locally. Offline, only
        // updateSessionUnreadCountByWith sets it to 0. Both are stamped with
        // DateUtils.getRightTime().
        if (isNetworkAvailable()) {
            SessionManager.getInstance().cleanUnreadMsgOnRemoteAndLocalByWith(getNotificationWith(), 0, DateUtils.getRightTime().toString())
        } else {
            SessionManager.getInstance().updateSessionUnreadCountByWith(getNotificationWith(), 0, DateUtils.getRightTime().toString())
        }
    }

    override fun destroy() {
        // clear disposes every running chain but keeps the container usable, so loading again
        // after destroy still subscribes normally.
        disposables.clear()
    }

    private fun fetchStrangersOnLoad(list: MutableList<ChatMessage>): MutableList<ChatMessage> {
       return fetchStrangerUsers(list)
    }
    private fun refreshApprovalData(list: MutableList<ChatMessage>): MutableList<ChatMessage> {
      return view.refreshData(list)
    }
    private fun updateStatusesOnLoad(list: MutableList<ChatMessage>): MutableList<ChatMessage> {
       return updateMessageStatus(list)
    }
    private fun mergeMissingMessages(list: MutableList<ChatMessage>): MutableList<ChatMessage> {
      return loadMissingMessages(list)
    }
    private fun fetchStrangersAfterSync(list: MutableList<ChatMessage>): MutableList<ChatMessage> {
       return fetchStrangerUsers(list)
    }

    override fun loadApprovals() {
        // Requests the first page, offset 0 with 20 items. The view receives the list right after
        // the user lookup, before statuses are synced. Merged missing messages and their users
        // arrive later, through onApprovalsLoaded.
        val subscription : Disposable = ApprovalNotificationManger.getInstance().
            queryApprovalNotificationListWithRx(0,20)
                .subscribeOn(Schedulers.io())
                .map { list -> fetchStrangersOnLoad(list) }
                .observeOn(AndroidSchedulers.mainThread())
                .map { list -> refreshApprovalData(list) }
                .observeOn(Schedulers.io())
                .map { list -> updateStatusesOnLoad(list) }
                .observeOn(Schedulers.io())
                .map { list -> mergeMissingMessages(list) }
                .map { list -> fetchStrangersAfterSync(list) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { list -> onApprovalsLoaded(list) },
                        { e -> logLoadError(e) }
                )
        disposables.add(subscription)

        // Logged as soon as the chain is subscribed, before any result arrives.
        Log.i("ApprovalNotificationPresenterImpl","load-msg-complete")
    }
    private fun onApprovalsLoaded(list: MutableList<ChatMessage>): Unit {
        // The second refresh happens only if a server pull has put anything into approvalMessages.
        // Resetting the counter makes the next page start at offset 20.
        if(approvalMessages.lastOrNull()!= null) {
            view.refreshData(list)
        }
        pageIndex = 0
    }
    private fun logLoadError(e: Throwable): Unit {
       GardeRexUtils.logException(e)
    }

    override fun loadNextPage() {
        // The offset comes from the pages already appended: pageIndex 0 asks for 20..39 and
        // pageIndex 1 for 40..59. pageIndex changes only on success, so a failed page is requested
        // again on the next call.
        nextOffset = (pageIndex +1) * 20
        val subscription: Disposable = ApprovalNotificationManger.getInstance().
                queryApprovalNotificationListWithRx(nextOffset,20)
                .subscribeOn(Schedulers.io())
                .map { list -> fetchUnknownUsers(list) }
                .observeOn(AndroidSchedulers.mainThread())
                .map { list -> appendData(list) }
                .observeOn(Schedulers.io())
                .map { list -> updateStatusesAfterAppend(list) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { list -> incrementPageIndex(list) },
                        { e -> logException(e) })
        disposables.add(subscription)
    }

    companion object {
        private const val TAG = "ApprovalNotificationPresenterImpl"
    }
}
