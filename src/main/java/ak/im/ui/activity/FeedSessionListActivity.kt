/*
 * Shows the feedback sessions held by SessionManager as a searchable, pull-to-refresh list, and
 * lets the user switch AI auto-reply for all feedback sessions through a popup. The list object
 * feedbackSession is handed to the adapter once, then cleared and refilled in place by the search
 * watcher and by refreshData before each notifyDataSetChanged call. EventBus events trigger
 * reloads, update the AI controls, or close the screen when feedback handling is no longer
 * allowed. Switching AI reply sends a request on an io thread and holds the result until a
 * matching reply event clears the volatile wait flag or 30 seconds pass.
 */
package ak.im.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import event.AiReplySwitchEvent
import app.event.CipherDeleteEvent
import event.ChatTypeEvent
import app.event.PullFeedbackSessionFinishEvent
import event.FeedbackMasterEvent
import event.SupportFeedbackEvent
import app.event.RefreshFeedbackAiReplyEvent

import app.im.R
import ak.im.module.AKSessionBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.SessionManager
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.GardeRexUtils

import app.ui.adapter.FeedbackSessionAdapter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_feedback_list.*
import kotlinx.android.synthetic.main.item_feedback_ai.view.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync

class FeedSessionListActivity : SlideBaseActivity() {

    companion object {
        private const val TAG = "FeedSessionListActivity"
    }

    var itemListAdapter: FeedbackSessionAdapter? = null
    /**
     * Backing list shared by reference with the adapter; code here only clears and refills it, so
     * the adapter always sees the current contents.
     */
    var feedbackSession: ArrayList<AKSessionBean> = arrayListOf()
    var popupWindow: PopupWindow? = null
    /**
     * Inflated once on first use and reused; its two row listeners call setFeedbackAi with true or
     * false.
     */
    private var feedbackAiPopupView: View? = null
    var setAiSubscribe: Disposable? = null

    /**
     * Both the popup view and the window are built lazily and reused, but the check marks are
     * recomputed on every call, so the popup always mirrors the current auto-reply setting.
     */
    private fun showFeedbackAiPopup() {
        if (feedbackAiPopupView == null) {
            feedbackAiPopupView =
                layoutInflater.inflate(R.layout.item_feedback_ai, null, false).apply {
                    ai_layout.setOnClickListener {
                        setFeedbackAi(true)
                    }
                    normal_layout.setOnClickListener {
                        setFeedbackAi(false)
                    }
                }
        }
        // Exactly one of the two check icons is visible: the AI icon when auto-reply is on,
        // otherwise the normal icon.
        feedbackAiPopupView!!.ai_choose_icon.visibility =
            if (AppConfigManager.getInstance().isAppSessionListAutoReply()) View.VISIBLE else View.GONE
        feedbackAiPopupView!!.normal_choose_icon.visibility =
            if (AppConfigManager.getInstance().isAppSessionListAutoReply()) View.GONE else View.VISIBLE

        if (popupWindow == null) {
            popupWindow = PopupWindow(feedbackAiPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        }

        popupWindow!!.elevation = 8f
        // Anchored to the top end corner of the decor view, offset 16 dp horizontally and 76 dp
        // vertically.
        popupWindow!!.showAtLocation(
            this@FeedSessionListActivity.window.decorView,
            Gravity.TOP or Gravity.END,
            dip(16),
            dip(76)
        )
        popupWindow!!.animationStyle = 0
    }

    /**
     * Ends the screen with RESULT_OK and returns the chosen ids under the "aim_user_list" extra.
     */
    fun chooseFinish(jidList: ArrayList<String>) {
        val intent = Intent()
        intent.putExtra("aim_user_list", jidList)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Wires every view from the layout; it needs setContentView to have run first, as onCreate
     * does.
     */
    fun init() {
        val mIntent = intent
        val isShareAction = mIntent.getBooleanExtra("me.chatbot.ak_share_action", false)

        // The title count is the number of sessions present at startup and is not updated by later
        // searches or refreshes.
        feedbackSession.addAll(SessionManager.getInstance().feedbackSessionMap.values)
        title_view.setText(
            ResourceUtils.getString(
                context,
                R.string.feedback_list_title,
                feedbackSession.size
            )
        )
        back.setOnClickListener { finish() }

        // newest sessions first
        if (feedbackSession.size > 1) {
            // Swapped arguments make the order descending: timestamps 5 and 9 sort as 9 then 5.
            // compareValues ranks null below any value, so sessions with a null timestamp go last.
            feedbackSession.sortWith(Comparator { o, o1 -> compareValues(o1.feedbackSession.timestamp, o.feedbackSession.timestamp) })
        }

        itemListAdapter = FeedbackSessionAdapter(this, feedbackSession)
        if (isShareAction) {
            // In share mode the adapter is put into choose mode.
            itemListAdapter?.isChoose = true
        }
        list.adapter = itemListAdapter
        list.layoutManager = LinearLayoutManager(this)

        beepSearch.setHint(
            ResourceUtils.getString(
                context,
                R.string.feedback_list_search_hint
            ) + ResourceUtils.getString(
                context,
                R.string.asimid
            )
        )
        beepSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Each text change rebuilds the list from the full session map, so a shorter
                // keyword widens the results again.
                feedbackSession.clear()
                var keyword = beepSearch.getText().toString().trim()
                if (keyword.contains("*")) {
                    // Keywords with "*" go through GardeRexUtils.replaceAll before matching.
                    keyword = GardeRexUtils.replaceAll(keyword, "\\*")
                }
                if (keyword.isEmpty()) {
                    feedbackSession.addAll(SessionManager.getInstance().feedbackSessionMap.values)
                } else {
                    SessionManager.getInstance().feedbackSessionMap.values.forEach {
                        val session = it.feedbackSession
                        try {
                            // Matching is case-insensitive against phone, akeyId and nickName; for
                            // example, keyword "ab" matches a nickname "Abby".
                            if (session.phone.contains(keyword, true) || session.akeyId.contains(keyword, true) || session.nickName.contains(keyword, true)) {
                                feedbackSession.add(it)
                            }
                        } catch (e: Throwable) {
                            // A session that throws while being matched is logged and skipped, and
                            // the other sessions are still checked.
                            e.printStackTrace()
                            Log.e(TAG, "session:$session")
                        }
                    }
                }
                if (feedbackSession.size > 1) {
                    // After a search the order comes from premierTime, newest first, rather than
                    // the timestamp used for the initial load.
                    feedbackSession.sortWith(Comparator { o, o1 -> compareValues(o1.premierTime, o.premierTime) })
                }
                itemListAdapter?.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        mPullRefreshLayout.setRefreshStyle(4)
        mPullRefreshLayout.setOnRefreshListener {
            refreshData()
            // The spinner is stopped at once, because refreshData only starts the background
            // reload and returns.
            mPullRefreshLayout.setRefreshing(false)
        }

        ai_button.setOnClickListener {
            showFeedbackAiPopup()
        }

        // Selected state of the icon shows whether session-list auto-reply is currently on.
        ai_img.isSelected = AppConfigManager.getInstance().isAppSessionListAutoReply()
        ai_img.setOnClickListener {
            showFeedbackAiPopup()
        }
        // The AI icon and button are shown or hidden together, based on showAiAutoReply.
        val visibility =
            if (AppConfigManager.getInstance().showAiAutoReply()) View.VISIBLE else View.GONE
        ai_img.visibility = visibility
        ai_button.visibility = visibility
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature must be requested before super.onCreate and setContentView add any
        // content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // Registering before init means events posted while the views are wired are delivered.
        EventBusUtils.register(this)
        setContentView(R.layout.activity_feedback_list)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
        // Stops a pending AI switch request, so its callbacks do not touch the views after the
        // screen is gone.
        setAiSubscribe?.dispose()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AiReplySwitchEvent) {
        val visibility =
            if (AppConfigManager.getInstance().showAiAutoReply()) View.VISIBLE else View.GONE
        ai_img.visibility = visibility
        ai_button.visibility = visibility
    }

    /**
     * Runs off the main thread, takes a snapshot of the session map sorted newest first by
     * premierTime, and replaces the shared list only on the UI thread, so the adapter's data
     * changes only on the main thread.
     */
    fun refreshData() {
        doAsync {
            // wait up to about 10 seconds for the list to stop scrolling
            try {
                var count = 0
                while (list.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                    if (count >= 100) {
                        break
                    }
                    Thread.sleep(100)
                    ++count
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            // The copy keeps the sort and the waiting away from the live list that the adapter is
            // showing.
            val sessions = ArrayList<AKSessionBean>(SessionManager.getInstance().feedbackSessionMap.values)
            if (sessions.size > 1) {
                sessions.sortWith(Comparator { o, o1 ->
                    compareValues(
                        o1.premierTime,
                        o.premierTime
                    )
                })
            }
            runOnUiThread {
                feedbackSession.clear()
                feedbackSession.addAll(sessions)
                itemListAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Written on the main thread and read by the io-thread loop in setFeedbackAi; volatile makes
     * the main thread's clear visible to that loop.
     */
    @Volatile
    var wait: Boolean = false
    /**
     * Sets wait before the request starts, so a RefreshFeedbackAiReplyEvent event with id "all" arriving while it
     * runs can release the loop in the map step.
     */
    fun setFeedbackAi(enable: Boolean) {
        wait = true
        setAiSubscribe = AppConfigManager.getInstance().setFeedbackAi("all", enable)
            .map {
                Log.i(TAG, "setFeedbackAi:$it")
                if (it.result.returnCode == 0) {
                    // wait for the reply event, at most 30 seconds
                    val time = System.currentTimeMillis()
                    // Spins on the io thread until onEventMainThread(RefreshFeedbackAiReplyEvent) clears wait or 30 *
                    // 1000 = 30000 ms pass, so the toast follows the config change event where one
                    // arrives.
                    while (wait) {
                        if ((System.currentTimeMillis() - time) >= 30 * 1000) {
                            break
                        }
                    }
                    // Reset here as well, so a timeout does not leave the flag set for the next
                    // call.
                    wait = false
                }
                it.result
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The popup is closed on both success and error.
                popupWindow?.dismiss()
                if (it.returnCode == 0) {
                    // With a zero return code the toast reports whether AI reply was turned on or
                    // off; otherwise the server's description is shown.
                    iBaseActivity.showToast(if (enable) R.string.feedback_hint_5 else R.string.feedback_hint_6)
                } else {
                    iBaseActivity.showToast(it.description)
                }
            }, {
                popupWindow?.dismiss()
                it.printStackTrace()
                iBaseActivity.showToast(
                    ResourceUtils.getString(
                        context,
                        R.string.add_new_user_failure
                    )
                )
            })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PullFeedbackSessionFinishEvent) {
        // Reload once a feedback session pull has finished.
        refreshData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CipherDeleteEvent?) {
        Log.debug(TAG, "RefreshMessageEvent")
        val chatType = event?.message?.chatType
        // Only messages with chat type "feedback" cause a reload.
        if (!chatType.isNullOrEmpty() && chatType == "feedback") {
            try {
                refreshData()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChatTypeEvent) {
        Log.debug(TAG, "RefreshMessageEvent")
        // Reloads only when pendingFlag is "feedback".
        if (!event.pendingFlag.isNullOrEmpty() && event.pendingFlag == "feedback") {
            try {
                refreshData()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FeedbackMasterEvent) {
        Log.i(TAG, "ChangeFeedbackMasterEvent")
        // Closes the screen once this user may no longer deal with feedback.
        if (!AppConfigManager.getInstance().canDealFeedback()) {
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SupportFeedbackEvent) {
        Log.i(TAG, "ChangeSupportFeedbackEvent")
        // Same check as the master change event, so either change can close the screen.
        if (!AppConfigManager.getInstance().canDealFeedback()) {
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RefreshFeedbackAiReplyEvent) {
        Log.i(TAG, "RefreshFeedbackAiReplyEvent ${event.id}")
        // Only the "all" id is handled, which is the id setFeedbackAi sends.
        if (event.id != "all") {
            return
        }
        // Clearing the flag releases the waiting loop in setFeedbackAi, which then lets its result
        // and toast reach the main thread.
        wait = false
        ai_img.isSelected = AppConfigManager.getInstance().isAppSessionListAutoReply()
        popupWindow?.dismiss()
    }
}
