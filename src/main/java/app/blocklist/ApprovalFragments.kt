/*
 * Shows one type of approvals in a RecyclerView, paged through AKAPI.queryWorkflowList.
 * onCreateView reads the type from the arguments newInstance set, builds the adapter, registers
 * for events and loads the first page. Scrolling down to the last item asks for the next page.
 * loadedCount and total hold the paging state: the next request starts at loadedCount, and paging
 * stops once the server's total is reached. The running request in loading is disposed with the
 * view, and ApprovalDoneEvent trims the "processing" list and both counters.
 */
package app.blocklist

import ak.im.module.ApprovalListBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.ApprovalManger
import ak.im.ui.activity.ApprovalDetailsActivity
import ak.im.ui.activity.BaseFragment
import ak.im.utils.EventBusUtils
import ak.im.utils.GardeRexUtils
import ak.im.utils.Log
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.ApiClient
import app.event.ApprovalCountEvent
import app.event.ApprovalDoneEvent
import im.ui.view.ApprovalListAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One page of the approval screen: the approvals of a type ("processing", "processed", or the
 * type the screen was opened for), loaded from the app server a page at a time.
 */
class ApprovalFragments : BaseFragment() {
    private var type: String = ""
    private var adapter: ApprovalListAdapter? = null
    private var emptyView: TextView? = null
    private var loading: Disposable? = null
    /**
     * Offset of the next page: the number of approvals the server has sent so far.
     */
    private var loadedCount = 0
    /**
     * -1 until a page arrives; since -1 is outside 0..loadedCount, paging is not stopped while the
     * total is unknown.
     */
    private var total = -1

    companion object {
        private const val TAG = "ApprovalFragments"
        private const val TYPE_KEY = "approval_type"
        /**
         * Count sent with each request.
         */
        private const val PAGE_SIZE = 20

        @JvmStatic
        fun newInstance(type: String): ApprovalFragments {
            val fragment = ApprovalFragments()
            val args = Bundle()
            args.putString(TYPE_KEY, type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        type = arguments?.getString(TYPE_KEY) ?: ""
        val root = inflater.inflate(app.im.R.layout.fragment_approval_list, container, false)
        emptyView = root.findViewById(app.im.R.id.empty_hint_tv)
        val list: RecyclerView = root.findViewById(app.im.R.id.rv_approval_list)
        val layoutManager = LinearLayoutManager(inflater.context)
        list.layoutManager = layoutManager
        adapter = ApprovalListAdapter(inflater.context, type, ArrayList())
        adapter!!.setClickListener { openDetails(it) }
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The next page is asked for once the footer comes into view.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter!!.itemCount - 1) {
                    loadPage(false)
                }
            }
        })
        // Registered here and unregistered in onDestroyView, so events reach the fragment only
        // while it has a view.
        EventBusUtils.register(this)
        loadPage(true)
        return root
    }

    override fun onDestroyView() {
        // Disposing the request keeps showPage from touching the adapter and the empty hint after
        // the view is gone.
        loading?.dispose()
        EventBusUtils.unregister(this)
        super.onDestroyView()
    }

    /** An approval was handled elsewhere: it leaves the list of those waiting. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ApprovalDoneEvent) {
        // Only the waiting list drops handled approvals; lists of other types keep them.
        if ("processing" == type) {
            val shown = adapter?.itemCount ?: 0
            adapter?.deleteItemById(event.workFlowId)
            // The server's waiting list shrank by one, so the next page starts one earlier when the
            // approval was among those loaded.
            if ((adapter?.itemCount ?: 0) < shown && loadedCount > 0) loadedCount--
            if (total > 0) total--
        }
    }

    private fun openDetails(view: View) {
        val item = view.tag as? ApprovalListBean.WorkflowlistBean<*> ?: return
        val intent = Intent(activity, ApprovalDetailsActivity::class.java)
        intent.putExtra("workflowidBundleKey", item.workflowid)
        intent.putExtra("EXTRA_APPROVAL_TYPE", type)
        startActivity(intent)
    }

    /** Loads the first page again (refresh) or the page after those shown. */
    private fun loadPage(refresh: Boolean) {
        // An RxJava LambdaObserver reports disposed once it has finished or failed, so only a
        // request that is still running blocks this call, and a refresh is blocked too.
        if (loading?.isDisposed == false) {
            return
        }
        // With total 45 and loadedCount 45, 45 is in 0..45 and no request is sent; a refresh
        // ignores this check.
        if (!refresh && total in 0..loadedCount) {
            return
        }
        val start = if (refresh) 0 else loadedCount
        val baseURL = AppConfigManager.getInstance().baseURL
        // A new client is built each time from the current base URL, so a changed server address
        // is used from the next page on.
        val apiClient = ApiClient(baseURL, true, GardeRexUtils.isNeedVerifyCertificate(baseURL))
        if (!refresh) {
            // Only a next-page request changes the footer status before the call; a refresh leaves
            // the footer as it is.
            adapter?.notifyLoadStatusChanged(1)
        }
        loading = apiClient.akapi.queryWorkflowList(type, start, PAGE_SIZE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showPage(it, refresh) }, {
                Log.w(TAG, "approval list load failed:" + it.message)
                adapter?.notifyLoadStatusChanged(-1)
                // A failed refresh shows the empty hint; a failed next page keeps the rows already
                // shown.
                if (refresh) emptyView?.visibility = View.VISIBLE
            })
    }

    private fun showPage(page: ApprovalListBean, refresh: Boolean) {
        // On a refusal the list and counters stay as they were, so the next scroll asks for the
        // same page again.
        if (page.returnCode != 0) {
            Log.w(TAG, "approval list refused:" + page.description)
            adapter?.notifyLoadStatusChanged(-1)
            return
        }
        // A null list from the server becomes empty; the copy gives the adapter a mutable list of
        // its own.
        val items: MutableList<ApprovalListBean.WorkflowlistBean<*>> = ArrayList(page.workflowlist ?: ArrayList())
        total = page.total
        if ("processing" == type) {
            // Only the "processing" total feeds the manager's count and the count event.
            ApprovalManger.getInstance().listSize = total
            EventBusUtils.sendEvent(ApprovalCountEvent())
        }
        if (refresh) {
            // A refresh resets the offset to the size of the page received: 20 items make the next
            // request start at 20.
            loadedCount = items.size
            adapter?.refreshData(items)
        } else {
            loadedCount += items.size
            if (items.isNotEmpty()) adapter?.addData(items)
        }
        // With total 45, pages of 20, 20 and 5 bring loadedCount to 45, and since 45 is in 0..45
        // the footer gets the final status.
        adapter?.notifyLoadStatusChanged(if (total in 0..loadedCount) 2 else -1)
        // The empty hint follows loadedCount, not the adapter's item count.
        emptyView?.visibility = if (loadedCount == 0) View.VISIBLE else View.GONE
    }
}
