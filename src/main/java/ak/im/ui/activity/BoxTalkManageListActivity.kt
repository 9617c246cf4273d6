/*
 * Lists box members ten at a time in a load-more list and opens the add screen or a member's
 * detail screen on tap. getList posts index and len to the "list" API. onMemberListLoaded clears
 * listData when index is 0 and appends later pages. Because the adapter is bound to that same
 * listData, notifyDataSetChanged is enough to show changes. currentPage advances on each load-more
 * and is reset to 0 whenever a BoxRefreshEvent or AddMemberEvent triggers a reload from the start.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.module.BoxMemberListBean
import ak.im.module.BoxTalkMember
import ak.im.sdk.manager.AppConfigManager
import im.ui.view.BoxTalkMemberAdapter
import im.ui.view.LoadMoreListView
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.retrofit.BoxTalkManagerAPI
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import app.event.AddMemberEvent
import app.event.BoxRefreshEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.HashMap

class BoxTalkManageListActivity : BoxTalkManagerBaseActivity() {
    var boxTalkMemberAdpater: BoxTalkMemberAdapter? = null
    /**
     * This is the last value handed to getList by load-more. A load that adds nothing rolls it
     * back by one.
     */
    var currentPage = 0
    /**
     * Shared with the adapter by reference, so it is only changed in place.
     */
    val listData = ArrayList<BoxTalkMember>()

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_manage_list)
        findViewById<ImageView>(R.id.mIVBack).setOnClickListener { onBackClicked(it) }
        EventBusUtils.register(this)
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: BoxRefreshEvent) {
        // Reset before reloading so that the next load-more asks for index 1 again.
        currentPage = 0
        getList(0)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AddMemberEvent) {
        currentPage = 0
        getList(0)
    }


    private fun onBackClicked(view: View?) {
        finish()
    }

    /**
     * 获取成员
     */
    @SuppressLint("CheckResult")
    fun getList(index: Int) {
        val params = HashMap<String, Any>()
        params.put("index", index)
        // index receives currentPage values 0, 1, 2 and so on as they are, not multiplied by len;
        // for example, the third load-more sends index 3 with len 10.
        params.put("len", 10)
        GardeRexUtils.boxtalkBaseApi()
            .create(BoxTalkManagerAPI::class.java)
            .boxMemberManager(
                AppConfigManager.getInstance().accessToken, "list", params
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { s -> onMemberListLoaded(index, s) },
                { e -> if (index > 0 && currentPage > 0) currentPage--; onMemberListError(e) }
            )
    }

    private fun onMemberListLoaded(index: Int, s: BoxMemberListBean) {
        // loadComplete runs first here and in onMemberListError, so the list leaves its loading
        // state after every response.
        findViewById<LoadMoreListView>(R.id.list).loadComplete()
        Log.d("BoxTalkManageListActivity", "json is " + s)
        if (s.return_code == 0) {
            if (index == 0) {
                listData.clear()
            }
            // Items are appended only while totalCount exceeds what is already held. With
            // totalCount 23 and 20 held, the page is added; with 20 of 20 held, the page is
            // dropped and currentPage steps back.
            if (s.totalCount > listData.size) {
                listData.addAll(s.user_list)
                boxTalkMemberAdpater?.notifyDataSetChanged()
            } else {
                if (currentPage > 0) {
                    currentPage--
                }
            }
        } else {
            getIBaseActivity().showToast(s.description)
            if (index > 0 && currentPage > 0) {
                currentPage--
            }
        }
    }

    private fun onMemberListError(e: Throwable) {
        findViewById<LoadMoreListView>(R.id.list).loadComplete()
        Log.e("BoxTalkManageListActivity", e.message)
        e.printStackTrace()
    }


    /**
     * 加载数据
     */
    fun initData() {
        // The request starts before the adapter is set, but its result is delivered later on the
        // main thread, after the adapter below has been created.
        getList(0)
        boxTalkMemberAdpater = BoxTalkMemberAdapter(listData, this)
        findViewById<LoadMoreListView>(R.id.list).setAdapter(boxTalkMemberAdpater)
        findViewById<LoadMoreListView>(R.id.list).setInterface(object : LoadMoreListView.OnLoadListener {
            override fun onLoad() {
                Log.d("dev", "come in")
                // This uses a pre-increment, so the counter advances first and the new value is
                // requested.
                getList(++currentPage)
            }
        })
        findViewById<LoadMoreListView>(R.id.list).setOnItemClickListener { _, _, position, _ ->
            if (position == 0) {
                val intent = Intent(this, BoxTalkManageAddActivity::class.java)
                startActivity(intent)
            } else {
                val member = listData.get(position - 1)
                val intent = Intent(this, BoxTalkManageDetailActivity::class.java)
                intent.putExtra("member", member)
                startActivity(intent)
            }
        }

    }
}
