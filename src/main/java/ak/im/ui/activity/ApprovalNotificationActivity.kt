/*
 * Shows approval notifications as a paged list that a presenter fills through the ApprovalView
 * callbacks: refreshData replaces the whole list and addData appends a page. initView registers
 * the activity on EventBus and starts the first load. Pull-to-refresh, the empty view and some
 * delete events reload the whole list, and scrolling to the last item asks for the next page,
 * guarded by isLoadingMore. Tapping a row opens its detail page, and agree or reject either runs
 * the operation directly or opens an opinion page, depending on the workflow definition. A long
 * press offers a delete that runs locally or on the server, depending on the message's sequence
 * number.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.module.AKSessionBean
import ak.im.module.ChatMessage
import ak.im.module.IMMessage.ApprovalNoticeInfo
import ak.im.module.MsgLongClickMenuItem
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.WorkflowManager
import im.ui.view.MaxHeightListView
import im.ui.view.LongClickMenuAdapter
import im.ui.view.ApprovalNotificationAdapter
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import presenter.ApprovalNotificationPresenter
import app.presenter.impl.ApprovalNotificationPresenterImpl
import ak.view.AKeyDialog

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.view.Window

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.event.CipherDeleteEvent
import app.event.ApprovalDoneEvent

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import view.ApprovalView

import kotlinx.android.synthetic.main.activity_approval_notice.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.RxObserver
import views.gone
import views.visible

class ApprovalNotificationActivity : SwipeBackActivity(), ApprovalView {
    companion object {
        /**
         * Prefix for every log call in this activity.
         */
        var TAG = "ApprovalNotificationActivity:"
    }

    /**
     * Replaced by a new instance on each non-empty refreshData; while null, every adapter?. call
     * here does nothing.
     */
    private var adapter: ApprovalNotificationAdapter? = null
    private var presenter: ApprovalNotificationPresenter? = null
    /**
     * Set when a next page is requested and cleared only when refreshData gets exactly 20 items or
     * addData gets at least 20, so a shorter page keeps paging blocked until a later full page
     * arrives.
     */
    private var isLoadingMore: Boolean = false

    private fun initView() {
        // The scroll listener below casts this layout manager to LinearLayoutManager, so it must
        // stay a LinearLayoutManager.
        mRVApprovalNotification?.layoutManager = LinearLayoutManager(this)
        presenter = ApprovalNotificationPresenterImpl(this)
        // EventBus throws if the same subscriber is registered twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        // The result comes back through refreshData.
        presenter?.loadApprovals()
        mLayoutPullRefresh.setRefreshStyle(4)
        mLayoutPullRefresh.setOnRefreshListener { onPullRefresh() }
        // refreshData swaps this listener for onEmptyRetryClick once a load returns empty; both
        // reload the list.
        mTVEmpty.setOnClickListener { onEmptyViewClick(it) }
        mRVApprovalNotification?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Runs on scroll-state changes, not on every pixel scrolled. Example: with 20 items,
            // when position 19 becomes visible (19 == 20 - 1), one next-page request is made and
            // isLoadingMore blocks more until addData clears it.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val layoutManager = mRVApprovalNotification.layoutManager
                // Non-null because initView sets it before this listener is added.
                val totalCount = layoutManager!!.itemCount
                val lastVisible =
                    (mRVApprovalNotification.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // Load the next page once the last item becomes visible
                if (!isLoadingMore && lastVisible == totalCount - 1) {
                    isLoadingMore = true
                    presenter?.loadNextPage()
                }
            }
        })
    }

    /**
     * The Observable is cold, so the menu is built only on subscription, on whatever thread
     * subscribeOn picks (io in onItemLongClick).
     */
    private fun buildLongClickMenu(message: ChatMessage): Observable<ArrayList<MsgLongClickMenuItem>> {
        val menuItems: SparseArray<MsgLongClickMenuItem> = SparseArray<MsgLongClickMenuItem>()
        menuItems.clear()
        return Observable.create { subscriber -> buildMenuItems(menuItems, subscriber) }
    }

    /**
     * Fills the sparse array keyed by operation type, copies its values into a list, emits that
     * list once and completes.
     */
    private fun buildMenuItems(
        menuItems: SparseArray<MsgLongClickMenuItem>,
        subscriber: ObservableEmitter<ArrayList<MsgLongClickMenuItem>>
    ) {
        val itemContent = ResourceUtils.getString(
            context,
            R.string.delete_local
        )
        // 6: "delete local" menu operation
        menuItems.put(
            6,
            MsgLongClickMenuItem(
                6,
                itemContent
            )
        )
        // SparseArray keeps its keys in ascending order, so the list comes out sorted by operation
        // type.
        val rets: ArrayList<MsgLongClickMenuItem> = ArrayList<MsgLongClickMenuItem>(menuItems.size())
        for (i in 0 until menuItems.size()) {
            rets.add(menuItems[menuItems.keyAt(i)])
        }
        // Logs the current thread, which should be an io thread when called from onItemLongClick.
        Log.i(
            TAG,
            "check thread-normal:" + Thread.currentThread()
                .getName()
        )
        subscriber.onNext(rets)
        subscriber.onComplete()
    }

    private fun onPullRefresh() {
        presenter?.loadApprovals()
    }

    private fun onEmptyViewClick(view: View?) {
        presenter?.loadApprovals()
    }

    /**
     * The view's tag must hold the row's ChatMessage. The menu is built asynchronously, and the
     * method returns at once.
     */
    private fun onItemLongClick(view: View): Boolean {
        val message: ChatMessage = view.tag as ChatMessage
        val startTime = System.currentTimeMillis()
        buildLongClickMenu(message).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : RxObserver<ArrayList<MsgLongClickMenuItem>>() {
                // Per-subscription holder: the first emission builds and shows the dialog, and any
                // later emission adds its menus to the same adapter. buildMenuItems emits once, so
                // each long press shows one dialog.
                var arrayAdapter: LongClickMenuAdapter? = null
                override fun onNext(menus: ArrayList<MsgLongClickMenuItem>) {
                    Log.i(TAG, "check time:" + (System.currentTimeMillis() - startTime))
                    if (arrayAdapter == null) {
                        arrayAdapter = LongClickMenuAdapter(context, menus)
                        val listView = MaxHeightListView(context)
                        listView.overScrollMode = View.OVER_SCROLL_NEVER
                        listView.adapter = arrayAdapter
                        // A transparent divider with zero height hides the separators between menu
                        // rows.
                        listView.divider = resources.getDrawable(R.color.transparent_absolute)
                        listView.dividerHeight = 0
                        val dialog: AKeyDialog = AKeyDialog(context)
                            .setView(listView)
                            .setViewWidth(236)
                            .also { it.setCanceledOnTouchOutside(true) }
                        listView.setOnItemClickListener { adapterView, view, i, l ->
                            val itemPosition: MsgLongClickMenuItem = view.tag as MsgLongClickMenuItem
                            val itemId: Int = itemPosition.getmOpType()
                            Log.i(TAG, "which it:$i")
                            // The dialog is closed before the delete starts, whichever path it
                            // takes.
                            dialog.dismiss()
                            if (6 == itemId) {
                                val session: AKSessionBean? =
                                    SessionManager.getInstance().getAKSession(message.getWith())
                                var sessionId = ""
                                // Uses the existing session's id when it has one; otherwise an id
                                // is generated from the message's peer.
                                if (session == null || TextUtils.isEmpty(session.getSessionId())) {
                                    sessionId =
                                        SessionManager.getInstance().generateSessionID(message.getWith())
                                } else {
                                    sessionId = session.getSessionId()
                                }
                                // A sequence number below 1 is refreshed from the stored copy with
                                // the same unique id; if it is still below 1, the delete below
                                // stays local only.
                                if (message.getmSeqNO() < 1) {
                                    val chatMsg: ChatMessage? = MessageManager.getInstance()
                                        .getOneMessageByUniqueId(message.getUniqueId())
                                    if (chatMsg != null) {
                                        message.setmSeqNO(chatMsg.getmSeqNO())
                                    }
                                }
                                val seqNOs: ArrayList<Long> = ArrayList<Long>()
                                seqNOs.add(message.getmSeqNO())
                                Log.i(
                                    TAG,
                                    "delete-singleChatMsg,session id:" + sessionId + ",seqNo:" + message.getmSeqNO()
                                )
                                // Local path: remove the history row and the attachment, fix the
                                // session's last message, then drop the row by workflow id. The
                                // server path drops the row only after the server reports success.
                                if (message.getmSeqNO() < 1) {
                                    MessageManager.getInstance().delChatHisById(message.getId())
                                    MessageManager.getInstance().deleteChatMessageAttachment(message)
                                    SessionManager.getInstance()
                                        .updateSessionLastMsgWhenDelLastMsg(message)
                                    adapter?.deleteItemById(message.approvalNoticeInfo.workflowid)
                                } else {
                                    deleteMessageInServer(
                                        sessionId,
                                        seqNOs,
                                        message.approvalNoticeInfo.workflowid
                                    )
                                }
                            }
                        }
                        // The only button just closes the dialog without any action.
                        dialog.setPositiveButton(
                            ResourceUtils.getString(
                                context,
                                R.string.cancel
                            )
                        ) { view -> dismissDialog(dialog, view) }
                        dialog.show()
                    } else {
                        arrayAdapter!!.addMenu(menus)
                    }
                }
            })
        Log.d(TAG, "message content long click, return true")
        // Returning true consumes the long press, so no normal click follows it.
        return true
    }

    private fun dismissDialog(dialog: AKeyDialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Builds a new listener on each read; bindAdapterListeners reads it once per adapter.
     */
    private val itemLongClickListener: View.OnLongClickListener
        get() = View.OnLongClickListener { v -> onItemLongClick(v) }

    private fun onBackClick(view: View?) {
        finish()
    }

    private fun onEmptyRetryClick(view: View?) {
        presenter?.loadApprovals()
    }

    /**
     * Must run for every adapter that refreshData creates, because a new adapter has none of these
     * listeners.
     */
    private fun bindAdapterListeners(adapter: ApprovalNotificationAdapter?) {
        adapter?.setClickListener { onItemClick(it) }
        adapter?.setOnAgreeClickListener { onAgreeClick(it) }
        adapter?.setOnRejectCLickListener { onRejectClick(it) }
        adapter?.setContentOnLongClickListener(itemLongClickListener)
    }

    private fun onItemClick(view: View) {
        // Row tags hold a ChatMessage, while the agree and reject views hold an
        // ApprovalNoticeInfo.
        val message: ChatMessage = view.tag as ChatMessage
        val info: ApprovalNoticeInfo<*> = message.approvalNoticeInfo
        openApprovalDetail(info)
    }

    private fun onAgreeClick(view: View) {
        val info: ApprovalNoticeInfo<*> = view.tag as ApprovalNoticeInfo<*>
        // If no definition is found for workflowdefineid, agreeing does nothing.
        // Document-signature approvals go to the detail page, is61Suo flows are accepted directly
        // (a null workflowid becomes ""), and the rest open the opinion page.
        val baseWorkflow = WorkflowManager.getInstance().getBaseWorkflowById(info.workflowdefineid)
        if (baseWorkflow != null) {
            if (baseWorkflow.isDocApprovalAndSignature) {
                openApprovalDetail(info)
            } else if (baseWorkflow.is61Suo) {
                WorkflowManager.getInstance().doOperateForApproval(
                    info.workflowid ?: "",
                    "accept",
                    getIBaseActivity(),
                    false
                )
            } else {
                openOpinionPage(view, "accept")
            }
        }
    }

    private fun onRejectClick(view: View) {
        val info: ApprovalNoticeInfo<*> = view.tag as ApprovalNoticeInfo<*>
        // Unlike agree, a missing definition falls through to the opinion page, and
        // document-signature approvals get no special case.
        val baseWorkflow = WorkflowManager.getInstance().getBaseWorkflowById(info.workflowdefineid)
        if (baseWorkflow != null && baseWorkflow.is61Suo) {
            WorkflowManager.getInstance().doOperateForApproval(
                info.workflowid ?: "",
                "reject",
                getIBaseActivity(),
                false
            )
        } else {
            openOpinionPage(view, "reject")
        }
    }

    private fun openApprovalDetail(info: ApprovalNoticeInfo<*>) {
        // A "processing" status always wins; otherwise it is "created" when the current user's
        // name equals the author, else "cced". Example: status "done" by another user gives
        // "cced".
        var approvalType = if ("processing" == info.status) {
            "processing"
        } else if (UserManager.getInstance().getUserMe().name == info.author) {
            "created"
        } else {
            "cced"
        }

        val intent = Intent()
        intent.setClass(this, ApprovalDetailsActivity::class.java)
        intent.putExtra("workflowidBundleKey", info.workflowid)
        intent.putExtra("EXTRA_APPROVAL_TYPE", approvalType)
        startActivity(intent)
    }

    private fun openOpinionPage(view: View, operator: String) {
        val info: ApprovalNoticeInfo<*> = view.tag as ApprovalNoticeInfo<*>
        // Carries the author's and the current user's names to the opinion page.
        val ids = ArrayList<String>()
        ids.add(info.author)
        ids.add(UserManager.getInstance().getUserMe().name)
        val intent = Intent()
        intent.setClass(this, ApprovalOpinionActivity::class.java)
        intent.putExtra("EXTRA_OPERATOR_TYPE", operator)
        intent.putExtra("workflowidBundleKey", info.workflowid)
        intent.putStringArrayListExtra("EXTRA_TURN_OVER_BLOCK", ids)
        startActivity(intent)
    }

    override fun refreshData(messages: MutableList<ChatMessage>?): MutableList<ChatMessage>? {
        // The refresh spinner stops for empty and non-empty results alike.
        mLayoutPullRefresh.setRefreshing(false)
        // Null or empty: hide the list and show the retry view, keeping the old adapter.
        if (messages.isNullOrEmpty()) {
            Log.w(TAG, "empty list")
            mRVApprovalNotification.gone()
            mTVEmpty.visible()
            mTVEmpty.setOnClickListener { onEmptyRetryClick(it) }
        } else {
            Log.i(TAG, "set pull refresh visible")
            mTVEmpty.gone()
            mLayoutPullRefresh.visible()
            // 20 is the full page size here: a full first page re-enables paging, while a smaller
            // one leaves isLoadingMore unchanged.
            if (messages.size == 20) {
                isLoadingMore = false
            }
            // The whole list is rebuilt from messages, discarding previously paged rows.
            adapter = ApprovalNotificationAdapter(this, messages)
            bindAdapterListeners(adapter)
            mRVApprovalNotification?.adapter = adapter
            mRVApprovalNotification.visible()
        }
        return messages
    }

    override fun notifyDataChanged() {
        adapter?.notifyDataSetChanged()
    }

    override fun addData(messages: MutableList<ChatMessage>?): MutableList<ChatMessage>? {
        // An empty page leaves isLoadingMore set, so scrolling stops asking for more.
        if (messages.isNullOrEmpty()) {
            Log.w(TAG, "ApprovalList is null cancel update")
            return messages
        }
        adapter?.addData(messages)
        // Example: a page of 7 is appended and paging stays blocked; a page of 20 is appended and
        // paging is re-enabled.
        if (messages.size < 20) {
            return messages
        }
        isLoadingMore = false
        return messages
    }

    override fun deleteMessage(chatMessage: ChatMessage) {
        adapter?.deleteItemById(chatMessage.approvalNoticeInfo.workflowid)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval_notice)
        mIVBack.setOnClickListener { view -> onBackClick(view) }
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView.
        EventBus.getDefault().unregister(this)
        presenter?.destroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ApprovalDoneEvent) {
        // If one item remains after removal, the list is reloaded. A null adapter gives a null
        // count, so no reload happens then.
        adapter?.deleteItemById(event.workFlowId)
        if (adapter?.itemCount == 1) {
            presenter?.loadApprovals()
        }
    }

    override fun onResume() {
        super.onResume()
        // Unread state is cleared on every resume, not only on first open.
        presenter?.clearUnread()
    }

    override fun onStart() {
        super.onStart()
        finishWhenUnSe()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CipherDeleteEvent) {
        val from = event.mMsg.getFrom()
        // Only messages whose sender starts with "notification_workflow" (case-sensitive) belong
        // to this list.
        if (!from.startsWith("notification_workflow", false)) {
            return
        }
        // Rows are matched here by sequence number rather than by workflow id.
        adapter?.deleteItemBySeqNO(event.mMsg.getmSeqNO())
        if (adapter?.itemCount == 1) {
            presenter?.loadApprovals()
        }
    }

    private fun emitDeleteMsgToServer(
        sessionId: String,
        seqNos: List<Long>,
        oe: ObservableEmitter<String>
    ) {
        // Blocking server call that runs on the subscribing io thread; its result string is
        // emitted once.
        val result = MessageManager.getInstance().delSingleChatMsgToServer(
            sessionId,
            seqNos
        )
        oe.onNext(result)
        oe.onComplete()
    }

    fun deleteMessageInServer(sessionId: String, seqNos: List<Long>, workFlowId: String) {
        Observable.create<String> { e ->
            emitDeleteMsgToServer(
                sessionId,
                seqNos,
                e
            )
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : RxObserver<String>() {
                override fun onNext(result: String) {
                    // Only the exact string "success" removes the row; any other result shows a
                    // toast and keeps it.
                    if ("success" != result) {
                        getIBaseActivity().showToast(R.string.delete_failed)
                    } else {
                        adapter?.deleteItemById(workFlowId)
                    }
                }
            })
    }
}
