/*
 * Shows a paged list of complaint records against one user or group and lets the user withdraw
 * several records at once. On creation the view and adapter are set up first. Then the intent is
 * resolved into a complaint id, target type and jid, and the first page is queried. queryData runs
 * off the main thread: it makes sure a complaint key is cached, sends a history IQ, decrypts each
 * record's content with that key and hands the built beans to the UI thread, which appends them to
 * dataList and notifies the adapter. Pull-to-refresh, RefreshComplaintEvent and scrolling to the
 * list end all call queryData again, while bulk mode gathers ticked beans in chosenSet until they
 * are withdrawn or the mode is cancelled.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.module.ChatMessage
import ak.im.module.NewComplaintBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.adapter.NewComplaintListAdapter
import im.ui.view.RecyclerViewItemDecoration
import ak.im.uitls.AKTools
import ak.im.utils.GardeRexUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import ak.smack.ComplainHistoryIQ
import ak.smack.ComplainKeyIQ
import app.event.NewComplaintBeanReadChangeEvent
import app.event.RefreshComplaintEvent
import app.event.ToastEvents
import views.ViewUtils
import app.resources.Base64Utils
import crypto.AesUtils

import android.os.Bundle
import android.view.View
import android.view.Window

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.asim.protobuf.Garderex

import kotlinx.android.synthetic.main.activity_new_complaint_list.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync

class NewComplaintListActivity : SwipeBackActivity() {

    /**
     * Created in initView and null until then, so every use goes through a safe call.
     */
    var newComplaintListAdapter: NewComplaintListAdapter? = null

    /**
     * The adapter holds this same list, so every change here must be followed by a notify call. It
     * is only changed inside runOnUiThread blocks or UI callbacks.
     */
    val dataList = ArrayList<NewComplaintBean>()//数据源

    /**
     * Set after each successful page and true only when that page held exactly 20 records. A
     * failed query leaves it unchanged.
     */
    var canLoadMore = true

    /**
     * Stops one end-of-list scroll from starting a second page request while one is running. It is
     * reset after every queryData run, whether the query succeeded or failed.
     */
    private var isLoadingMore = false

    /**
     * iq holds the complaint id sent in both the key IQ and the history IQ. target decides in
     * initData whether jid is looked up as a user ("user") or as a group (any other value).
     */
    var iq: String = ""
    var target: String = ""
    var username: String = ""
    var jid: String = ""
    var akeyId: String = ""
    var currentMsg: ChatMessage? = null
    /**
     * Beans ticked in bulk mode. Each bean's isChoose flag is kept in step with its membership
     * here, and both are reset together on cancel or after a successful withdrawal.
     */
    val chosenSet = HashSet<NewComplaintBean>()

    companion object {
        private val tag = "NewComplaintListActivity"
        val TAG: String
            get() = tag


    }

    /**
     * Starts a new complaint against the same jid and target type this list was opened for.
     */
    private fun onAddClicked(view: View) {
        GardeRexUtils.complaintUser(this, jid, target, false)
    }

    /**
     * Enters bulk mode by swapping the add and bulk buttons for cancel and withdraw and turning on
     * the adapter's check boxes. The withdraw label shows the count when beans are already chosen.
     */
    private fun onBulkClicked(view: View) {
        ViewUtils.gone(add_view)
        ViewUtils.gone(bulk_view)
        ViewUtils.visible(cancel_view)
        ViewUtils.visible(recalled_view)
        newComplaintListAdapter?.showCheck = true
        if (chosenSet.size == 0) {
            recalled_view.text = ResourceUtils.getString(context, R.string.lng_complain_item_withdraw)
        } else {
            recalled_view.text =
                ResourceUtils.getString(context, R.string.recalled_num, chosenSet.size)
        }
        newComplaintListAdapter?.notifyDataSetChanged()

    }
    /**
     * Leaves bulk mode without sending anything. isChoose is cleared on each chosen bean before
     * the set is emptied, so the rows redraw unchecked.
     */
    private fun onCancelClicked(view: View) {
        ViewUtils.visible(add_view)
        ViewUtils.visible(bulk_view)
        ViewUtils.gone(cancel_view)
        ViewUtils.gone(recalled_view)
        for(bean in chosenSet){
            bean.isChoose = false
        }
        chosenSet.clear()
        newComplaintListAdapter?.showCheck = false
        newComplaintListAdapter?.notifyDataSetChanged()
    }

    /**
     * Withdraws every chosen record in one request and does nothing when the selection is empty.
     */
    private fun onRecalledClicked(view: View) {
        if (chosenSet.size == 0) {
            return
        }
        val ids = ArrayList<String>()
        for (bean in chosenSet) {
            ids.add(bean.id)
        }
        // The phone number sent comes from the chosen bean with the smallest timestamp, so all ids
        // go out under that one number.
        val phone = chosenSet.sortedBy { it.timestamp }[0].phone
        AKTools.cancelComplaint(phone,ids,this,true) {
            // On returnCode 0 the beans are marked canceled locally and bulk mode ends, with no
            // new query to the server. Any other code leaves the selection and mode unchanged and
            // shows the server's description.
            if (it.result.returnCode == 0) {
                ViewUtils.visible(add_view)
                ViewUtils.visible(bulk_view)
                ViewUtils.gone(cancel_view)
                ViewUtils.gone(recalled_view)
                for(bean in chosenSet){
                    bean.status = Garderex.ComplainStatus.canceled.number
                    bean.isChoose = false
                }
                chosenSet.clear()
                newComplaintListAdapter?.showCheck = false
                newComplaintListAdapter?.notifyDataSetChanged()
            } else {
                Log.e(TAG, "BulkCancelComplaintIQ failed ," + it)
                iBaseActivity.showToast(it.result.description)
            }
        }

    }

    /**
     * Always reloads from position 1, which makes queryData clear dataList before adding the
     * results.
     */
    private fun onPullRefresh() {
        queryData(iq, 1)
    }

    /**
     * Expects bean.isChoose to hold the new state already and adds or removes the bean to match; a
     * repeated add is ignored by the HashSet. The label then shows the plain withdraw text at
     * zero, otherwise a text carrying the count, such as 3.
     */
    fun changeChosenBeans(bean: NewComplaintBean) {
        if(bean.isChoose){
            chosenSet.add(bean)
        }else {
            chosenSet.remove(bean)
        }
        if (chosenSet.size == 0) {
            recalled_view.text = ResourceUtils.getString(context, R.string.lng_complain_item_withdraw)
        } else {
            recalled_view.text =
                    ResourceUtils.getString(context, R.string.recalled_num, chosenSet.size)
        }
    }


    /**
     * 获得上个页面传递过来的数据，判断是否有效，
     * 如果有效，则查询第一页的数据
     */
    fun initData() {
        // There are two entry paths. A message id has its stored notification supply the complaint
        // id, target and jid; otherwise complaint_id arrives with the target and name extras. With
        // neither, or when the message or its id is missing, the activity finishes before any
        // query is sent.
        val msgId = intent.getStringExtra("message.prop.id") ?: ""
        iq = intent.getStringExtra("complaint_id") ?: ""

        if (msgId.isEmpty() && iq.isEmpty()) {
            Log.i(tag, "msgId or iq is null")
            finish()
            return
        }
        if (msgId.isEmpty()) {
            target = intent.getStringExtra("complaint_target") ?: ""
            jid = intent.getStringExtra("complaint_name") ?: ""
        } else {
            val msg = MessageManager.getInstance().getOneMessageByUniqueId(msgId)
            if (msg == null) {
                finish()
                return
            }
            iq = msg.notificationBean.id
            if (iq.isEmpty()) {
                finish()
                return
            }
            target = msg.notificationBean.target_type
            jid = msg.notificationBean.receiver
        }
        Log.i(tag, "target is $target,iq is $iq,jid is $jid")
        //根据投诉对象类型取得名称和akeyId
        val nickName: String?
        if ("user" == target) {
            // For a user target, akeyId stays empty when the local user has no nickname. For any
            // other target, akeyId is empty when the group is missing or has no akeyId.
            val user = UserManager.getInstance().getUserByNameFromLoacl(StringUtils.getUserNameByJid(jid))
            akeyId = if (user.nickName.isEmpty()) "" else user.akeyId ?: ""
            nickName = user.nickName
        } else {
            val group = GroupManager.getInstance().getGroupBySimpleName(jid)
            akeyId = if (group?.akeyId.isNullOrEmpty()) "" else group!!.akeyId
            nickName = group?.nickName
        }
        Log.debug(tag, "name is $nickName")
        // username and akeyId are copied into every bean that queryData builds, so they must be
        // set before the first query is sent.
        username = nickName ?: ""

        queryData(iq, 1)
    }

    fun initView() {
        title_hint.text = ResourceUtils.getString(context, R.string.new_complaint_title)
        add_view.setOnClickListener { onAddClicked(it) }
        bulk_view.setOnClickListener { onBulkClicked(it) }
        cancel_view.setOnClickListener { onCancelClicked(it) }
        recalled_view.setOnClickListener { onRecalledClicked(it) }
        ViewUtils.visible(add_view)
        ViewUtils.visible(bulk_view)
        ViewUtils.gone(cancel_view)
        ViewUtils.gone(recalled_view)

        // The adapter is created before initData runs because query results are applied through
        // it.
        newComplaintListAdapter = NewComplaintListAdapter(this@NewComplaintListActivity, dataList)
        recycle_view.adapter = newComplaintListAdapter
        recycle_view.layoutManager = LinearLayoutManager(this)
        recycle_view.addItemDecoration(
            RecyclerViewItemDecoration(
                this,
                R.color.white,
                dip(12)
            )
        )
        mPullRefreshLayout.setRefreshStyle(4)
        mPullRefreshLayout.setOnRefreshListener { onPullRefresh() }
        //滚动事件
        recycle_view?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val totalItemCount = recycle_view.layoutManager!!.itemCount
                val lastVisibleItem =
                    (recycle_view.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                //还有更多数据且已滚动到最后一项时，加载下一页
                if (canLoadMore && !isLoadingMore && lastVisibleItem == totalItemCount - 1) {
                    // For example, with 20 rows loaded the last visible index 19 equals 20 - 1, so
                    // the next request asks from position 21.
                    isLoadingMore = true
                    queryData(iq, dataList.size + 1)
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features have to be requested before setContentView, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_complaint_list)
        back.setOnClickListener { onBackClicked(it) }
        EventBusUtils.register(this)
        initView()
        initData()
    }

    override fun onDestroy() {
        EventBusUtils.unregister(this)
        super.onDestroy()

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: NewComplaintBeanReadChangeEvent) {
        Log.i(tag, "NewComplaintBeanReadChangeEvent")
        // Each row's id is checked with contains against event.id, so one event can clear the
        // unread mark on several rows. Each matching row is redrawn on its own.
        for (index in dataList.withIndex()) {
            if (event.id.contains(index.value.id)) {
                index.value.isUpdate = false
                try {
                    newComplaintListAdapter?.notifyItemChanged(index.index)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * position is 1 for a fresh load and dataList.size + 1 when appending, and only the value 1
     * clears the list.
     */
    fun queryData(key: String, position: Int) {
        doAsync {
            try {
                // The decryption key is fetched once and cached in AppConfigManager, so later
                // calls skip the key IQ. If the key request fails, a toast event is posted, the
                // activity finishes and the early return skips the final UI block.
                var complaintKey = AppConfigManager.getInstance().complaintKey
                if (complaintKey == null || complaintKey.isEmpty()) {
                    val queryResponse =
                        XMPPConnectionManager.getInstance().sendIQDirectly(
                            ComplainKeyIQ(
                                key
                            )
                        ) as ComplainKeyIQ
                    val keyResponse = queryResponse.getmResponse()
                    if (keyResponse.result.returnCode == 0) {
                        AppConfigManager.getInstance().complaintKey = keyResponse.key
                        complaintKey = AppConfigManager.getInstance().complaintKey
                    } else {
                        Log.e(
                            ComplaintDetailsActivity.TAG,
                            "QueryComplaintKeyIQ failed ," + keyResponse
                        )
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.add_new_user_failure)))
                        finish()
                        return@doAsync
                    }
                }

                val response =
                    XMPPConnectionManager.getInstance().sendIQDirectly(
                        ComplainHistoryIQ(
                            key,
                            position
                        )
                    ) as ComplainHistoryIQ
                // A missing response body throws here and falls into the catch below, after which
                // the final block still resets the loading state.
                val historyResponse = response.mResponse!!
                if (historyResponse.result.returnCode == 0) {
                    val configManager = AppConfigManager.getInstance()
                    val fullUrl = configManager.getBaseURL(configManager.server)
                    val baseUrl: String = fullUrl.substring(0, fullUrl.length)

                    // Each record's image URL is the server base URL, then the download prefix,
                    // then the record's first image file name.
                    val imgUrl: String = baseUrl + historyResponse.downloadPrefix
                    val newItems = ArrayList<NewComplaintBean>()
                    for (info in historyResponse.infoList) {
                        val url = imgUrl + info.firstImageFile

                        val rawType = info.complainType
                        val complainType = AKTools.getStrForComplaint(rawType,context)
                        val submitTime = DateUtils.getDate(info.submittime, "yyyy/MM/dd HH:mm:ss")
                        val reply = info.handledContent
                        // The content is Base64 text of AES-ECB ciphertext, decrypted with the
                        // Base64-decoded complaint key into UTF-8. Any failure keeps the raw
                        // content as the title, so one bad record does not stop the page.
                        val decryptTitle = try {
                            Log.i(tag, info.content)
                            // 先 base64 解码，再解密。
                            String(
                                AesUtils.ecbModeDecryption(
                                    Base64Utils.decode(info.content, 0),
                                    Base64Utils.decode(complaintKey, 0)
                                ), Charsets.UTF_8
                            )
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                            Log.e(
                                NewComplaintDetailsActivity.TAG,
                                "ecbModeDecryption failed ,e is " + throwable.message
                            )
                            info.content
                        }
                        val status = info.status
                        // readed is inverted when passed in, so unread records are flagged in the
                        // bean.
                        val newComplaintBean = NewComplaintBean(
                            info.phone,
                            info.submittime,
                            info.id,
                            url,
                            complainType,
                            decryptTitle,
                            submitTime,
                            reply,
                            status.number,
                            !info.readed,
                            complaintKey!!,
                            username,
                            akeyId
                        )

                        newItems.add(newComplaintBean)
                    }
                    // Beans are built on the worker thread, but dataList is only changed here on
                    // the UI thread. startPosition is read after any clear, so a first page starts
                    // at 0.
                    runOnUiThread {
                        if (position == 1) {
                            dataList.clear()
                        }
                        val startPosition = dataList.size
                        dataList.addAll(newItems)
                        updateListOnUi(position == 1, historyResponse, startPosition)
                    }
                    // For example, a page of 20 records lets paging continue, while a page of 7
                    // means the last page was reached.
                    canLoadMore = historyResponse.infoList.size == 20
                } else {
                    Log.e(tag, "QueryNewComplaintIQ failed ," + historyResponse)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            // Runs after a success, a server failure or a caught exception, so the refresh spinner
            // stops and scrolling can start paging again.
            runOnUiThread {
                isLoadingMore = false
                stopRefreshing()
            }
        }
    }

    private fun updateListOnUi(
        first: Boolean,
        response: Garderex.ComplainHistoryResponse,
        startPosition: Int
    ) {
        // The first page needs a full redraw because the old rows were cleared. Later pages insert
        // only the new range: 20 existing rows plus 20 new ones inserts positions 20 through 39,
        // and an empty page sends no notification.
        if (first) {
            newComplaintListAdapter?.notifyDataSetChanged()
        } else {
            if (response.infoList.size > 0) {
                newComplaintListAdapter?.notifyItemRangeInserted(startPosition, response.infoList.size)
            }
        }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun stopRefreshing() {
        mPullRefreshLayout.setRefreshing(false)
    }

    /**
     * Delivered on the main thread through the event bus registered in onCreate. It drops the
     * loaded pages and reloads from position 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RefreshComplaintEvent) {
        Log.i(tag, "RefreshComplaintEvent")
        queryData(iq, 1)
    }
}
