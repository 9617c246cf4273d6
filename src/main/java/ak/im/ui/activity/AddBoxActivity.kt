/*
 * Builds a list of other servers (boxes) in a RecyclerView: one fixed first row, the locally
 * configured friend servers, then rows from two network calls run one after the other, with a
 * local text filter over the built list. initData builds the local rows and starts
 * requestOtherBoxInfo, and both of its callbacks call getRecordInfo. getRecordInfo merges the
 * collected tempList into datas at index 1 and refreshes the adapter. Opening search copies datas
 * into forSearchList, and searchLocal filters that copy back into datas on each text change.
 * RefreshEvent, leaving search and a successful deleteAll all rebuild the list through initData.
 */
package ak.im.ui.activity

import ak.im.module.ServerInfo
import ak.im.sdk.manager.AppConfigManager
import im.ui.view.ClearEditText
import im.ui.view.CustomTextView
import ak.im.utils.GardeRexUtils
import ak.im.utils.Log
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import ak.retrofit.BoxTalkManagerAPI
import app.im.R
import app.event.RefreshEvent
import event.ReqCountChangedEvent
import app.ui.adapter.AddOtherBoxAdapter
import app.ui.adapter.AddOtherBoxAdapter.Companion.DONE
import views.ViewUtils

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Window
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddBoxActivity : SwipeBackActivity() {
    /**
     * Collects the remote rows of one load across both network responses. initData clears it
     * before the first request, and getRecordInfo inserts it into datas.
     */
    var tempList = ArrayList<ServerInfo>()
    /**
     * Holds the subscriptions of initData and getRecordInfo. initData clears it, which drops any
     * load still in flight before a new one starts, and onDestroy disposes it.
     */
    private val disposables = CompositeDisposable()

    var adapter: AddOtherBoxAdapter? = null
    /**
     * Backing list of the adapter. It is changed in place and then announced with
     * notifyDataSetChanged.
     */
    var datas = ArrayList<ServerInfo>()
    /**
     * Copy of datas taken when search opens; searchLocal filters only this copy.
     */
    var forSearchList = ArrayList<ServerInfo>()



    /**
     * Runs on every return to the foreground, so the request count clear is attempted each time
     * while lastConnectReqCount is nonzero.
     */
    override fun onResume() {
        super.onResume()
        clearReqCount()
        AppConfigManager.currentOpenBox = null
    }

    /**
     * 本地搜索
     */
     fun searchLocal() {
        // An empty query clears datas instead of restoring the copy, so the list stays blank until
        // text is typed. Matching is a substring test on server_id, so "12" matches "a123".
        if (findViewById<ClearEditText>(R.id.search_input).text.isNullOrEmpty()) {
            datas.clear()
        } else {
            // This result only decides whether no_result shows. The rows actually shown come from
            // the second filter below, which also admits rows with an empty server_id and drops
            // infoType 2. For example, with a title row (empty id, infoType 0) and server "a12",
            // the query "12" shows both rows.
            val list = forSearchList.filter {  it.server_id.contains(findViewById<ClearEditText>(R.id.search_input).text.toString())  }.toMutableList()
            if (list.isEmpty()) {
                ViewUtils.visible(findViewById<CustomTextView>(R.id.no_result))
                datas.clear()
            } else {
                ViewUtils.gone(findViewById<CustomTextView>(R.id.no_result))
                datas.clear()
                datas.addAll(forSearchList.filter { (it.server_id.contains(findViewById<ClearEditText>(R.id.search_input).text.toString())  || it.server_id.isNullOrEmpty()) && it.infoType != 2 }.toMutableList())
            }
        }
        adapter?.notifyDataSetChanged()
    }

    fun falseData() {
    }

    fun falseHasData() {
    }

    /**
     * Called from onCreate, the RefreshEvent handler, leaving search and a successful deleteAll.
     * Each call rebuilds datas from scratch and replaces the adapter.
     */
    @Synchronized
    fun initData() {
        datas.clear()
        val config = AppConfigManager.getInstance()
        // The first row has infoType 2, which searchLocal excludes. getRecordInfo inserts remote
        // rows at index 1 and relies on this row being present.
        datas.add(ServerInfo("", "", false, false, DONE, 2, 0))

        // The title row (infoType 0) is added only when at least one friend server exists.
        if (config.friendServers.size > 0) datas.add(ServerInfo("", ResourceUtils.getString(context, R.string.box_content_10), false, false, DONE, 0, 0))
        else falseHasData()

        // Layout type by position: a single server gets 3, position 0 gets 1, the last position
        // gets 2, all others 0. With two servers, position 0 gets 1 and position 1 gets 2.
        for ((position, server) in config.friendServers.elements().iterator().withIndex()) {
            val i = when {
                config.friendServers.size == 1 -> 3
                position == 0 -> 1
                position == config.friendServers.size - 1 -> 2
                else -> 0
            }
            // Every configured server becomes an infoType 1 row with the layout type chosen above.
            datas.add(ServerInfo(server.server_id, "", server.allow_self_add_friend, server.allow_other_add_friend, DONE, 1, i))
        }
        adapter = AddOtherBoxAdapter(this, datas).also {
            it.setHasStableIds(true)
        }
        findViewById<RecyclerView>(R.id.content_list).adapter = adapter
        findViewById<RecyclerView>(R.id.content_list).layoutManager = LinearLayoutManager(this)

        // The first request's callbacks never dismiss this dialog; it stays up until a
        // getRecordInfo callback runs.
        iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.waiting))
        disposables.clear()
        tempList.clear()

        // Results arrive on the main thread. getRecordInfo is chained from both callbacks, so its
        // main-thread callbacks handle the dialog dismissal and the list update either way.
        disposables.add(GardeRexUtils.boxtalkBaseApi().create(BoxTalkManagerAPI::class.java).requestOtherBoxInfo(config.accessToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // On success the shared currentWaitDealServerInfo map is rebuilt from this
                    // response, keyed by server_id. A duplicate id keeps only the last entry in
                    // the map, but both rows still go into tempList. A title row is placed first
                    // only when the list is non-empty.
                    if (it.returnCode == 0) {
                        AppConfigManager.getInstance().currentWaitDealServerInfo.clear()
                        if (it.list != null && it.list.size > 0) {
                            tempList.add(ServerInfo("", ResourceUtils.getString(context, R.string.box_content_5), false, false, DONE, 0, 0))
                            for (mutableEntry in it.list) {
                                AppConfigManager.getInstance().currentWaitDealServerInfo[mutableEntry.server_id] = mutableEntry
                                mutableEntry.setLayoutType(0)
                                mutableEntry.setInfoType(1)
                                tempList.add(mutableEntry)
                            }
                        }
                    } else {
                        // A nonzero code adds no rows, and getRecordInfo still runs after it.
                        Log.i(TAG, "it code is ${it.returnCode},description is ${it.description}")
                    }
                    getRecordInfo()
                }, {
                    falseData()
                    it.printStackTrace()
                    getRecordInfo()
                    Log.i(TAG, "requestOtherBoxInfo failed,reason is ${it.message}")
                }))
        ViewUtils.gone(findViewById<CustomTextView>(R.id.no_result))
    }


    /**
     * Appends the second response's rows to tempList, then sets the layout types of the first and
     * last entries after the title. With [title, A, B], A gets 1 and B gets 2. With [title, A], A
     * gets 3. Size 0 or 1 changes nothing. All three paths then insert tempList at index 1 of
     * datas.
     */
    fun getRecordInfo() {
        disposables.add(GardeRexUtils.baseApi(true).create(BoxTalkManagerAPI::class.java).getRecordInfo().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    iBaseActivity.dismissPGDialog()
                    // A failed code still shows whatever requestOtherBoxInfo gathered.
                    if (it.returnCode != 0) {
                        Log.i(DealAddBoxActivity.TAG, "agreeOrRefuse failed,reason is ${it.description},code is ${it.returnCode}")
                        if (tempList.size > 2) {
                            tempList[1].setLayoutType(1)
                            tempList[tempList.size - 1].setLayoutType(2)
                        } else if (tempList.size == 2) tempList[1].setLayoutType(3)
                        // Index 1 is valid because initData always adds the first row before any
                        // request starts.
                        datas.addAll(1, tempList)
                        adapter?.notifyDataSetChanged()
                    } else {
                        // A title row is added here only when the first call contributed nothing;
                        // otherwise its title already heads tempList.
                        if (tempList.size == 0 && it.list.size > 0) {
                            tempList.add(ServerInfo("", ResourceUtils.getString(context, R.string.box_content_5), false, false, DONE, 0, 0))
                        }
                        for (mutableEntry in it.list) {
                            mutableEntry.setLayoutType(0)
                            mutableEntry.setInfoType(1)
                            tempList.add(mutableEntry)
                        }
                        if (tempList.size > 2) {
                            tempList[1].setLayoutType(1)
                            tempList[tempList.size - 1].setLayoutType(2)
                        } else if (tempList.size == 2) tempList[1].setLayoutType(3)
                        datas.addAll(1, tempList)
                        adapter?.notifyDataSetChanged()
                    }
                }, {
                    // A network error takes the same merge as a failed code, so rows from the
                    // first call are not lost.
                    iBaseActivity.dismissPGDialog()
                    if (tempList.size > 2) {
                        tempList[1].setLayoutType(1)
                        tempList[tempList.size - 1].setLayoutType(2)
                    } else if (tempList.size == 2) tempList[1].setLayoutType(3)
                    datas.addAll(1, tempList)
                    adapter?.notifyDataSetChanged()
                    it.printStackTrace()
                    Log.i(DealAddBoxActivity.TAG, "changeBtn failed,reason is ${it.message}")
                }))
    }

    fun initView() {
        // Entering search moves the current rows into forSearchList and shows an empty list on a
        // fresh adapter. It also rebinds back, so the first press leaves search and the next press
        // finishes.
        findViewById<ImageView>(R.id.search).setOnClickListener {
            forSearchList.clear()
            forSearchList.addAll(datas)
            datas.clear()
            adapter = AddOtherBoxAdapter(this, datas)
            findViewById<RecyclerView>(R.id.content_list).adapter = adapter
            ViewUtils.gone(findViewById<ImageView>(R.id.search))
            ViewUtils.gone(findViewById<CustomTextView>(R.id.title_hint))
            ViewUtils.visible(findViewById<ClearEditText>(R.id.search_input))
            // The first press here rebinds back to finish, hides the search input and rebuilds
            // through initData, not from the copy.
            findViewById<CustomTextView>(R.id.back).setOnClickListener {
                findViewById<CustomTextView>(R.id.back).setOnClickListener {
                    finish()
                }
                iBaseActivity.closeInput()
                // Clearing the text fires afterTextChanged, so searchLocal clears datas before
                // initData rebuilds it.
                findViewById<ClearEditText>(R.id.search_input).setText("")
                ViewUtils.gone(findViewById<ClearEditText>(R.id.search_input))
                ViewUtils.visible(findViewById<CustomTextView>(R.id.title_hint))
                ViewUtils.visible(findViewById<ImageView>(R.id.search))
                initData()
            }
        }
        findViewById<ClearEditText>(R.id.search_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
              searchLocal()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // Default back action; replaced while search is open.
        findViewById<CustomTextView>(R.id.back).setOnClickListener {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires window features to be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_server)
        // Registration is paired with unregister in onDestroy.
        EventBusUtils.register(this)
        initData()
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
        EventBusUtils.unregister(this)
    }

    /**
     * Delivered on the main thread, so initData touches views and the adapter on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RefreshEvent) {
        initData()
    }

    @SuppressLint("CheckResult")
    fun clearReqCount() {
        Log.i(TAG, "last_connect_req_count is ${AppConfigManager.lastConnectReqCount.toString()}")
        // Skips the network call when the count is already zero. On success the count is reset and
        // ReqCountChangedEvent(0) is broadcast so listeners update.
        if (AppConfigManager.lastConnectReqCount == 0) return;
        val api = GardeRexUtils.baseApi(true).create(BoxTalkManagerAPI::class.java)
        api.clearReq("all").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            if (it.returnCode == 0) {
                AppConfigManager.lastConnectReqCount = 0
                EventBusUtils.sendEvent(ReqCountChangedEvent(0))
            } else {
                Log.i(TAG, "response is ${it.description}")
            }
        }, {
            Log.i(TAG, "clearReqCount failed ,reason is ${it.message}")
        })
    }

    /**
     * Asks for confirmation first. The first callback deletes with "all", and on success it clears
     * the local friendServers before initData, so no server rows come back. A failed code shows
     * the server's description as a toast. The second callback only dismisses the progress dialog.
     */
    fun deleteAll() {
        iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.box_content_47), ResourceUtils.getString(context, R.string.box_content_48), ResourceUtils.getString(context, R.string.relieve), ResourceUtils.getString(context, R.string.cancel), R.color.cancel_read, R.color.blue_3c, {
            iBaseActivity.dismissAlertDialog()
            iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.waiting))
            GardeRexUtils.boxtalkBaseApi().create(BoxTalkManagerAPI::class.java).deleteOtherBox(AppConfigManager.getInstance().accessToken, "all").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe({
                        iBaseActivity.dismissPGDialog()
                        if (it.returnCode == 0) {
                            iBaseActivity.showToast(
                                    ResourceUtils.getString(context, R.string.delete_success)
                            )
                            AppConfigManager.getInstance().friendServers.clear()
                            initData()
                        } else {
                            iBaseActivity.showToast(it.description)
                            Log.i(DealAddBoxActivity.TAG, "deleteAllBox failed,reason is ${it.description},code is ${it.returnCode}")
                        }
                    }, {
                        iBaseActivity.dismissPGDialog()
                        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.delete_failed))
                        it.printStackTrace()
                        Log.i(DealAddBoxActivity.TAG, "deleteAllBox failed ,reason is ${it.message}")
                    })
        }, {
            iBaseActivity.dismissPGDialog()
        })
    }

    companion object {
        val TAG = "AddBoxActivity"
    }
}
