/*
 * Shows the box management screen. On creation it loads box info from AppConfigManager's boxInfo
 * stream off the main thread, then fills in the server id, license end time, user limit and
 * current user count. After each load it redraws a pending-request badge. The same load runs again
 * whenever a BoxRefreshEvent or AddMemberEvent arrives through EventBus, and the badge also
 * refreshes on every resume. Tapping a row opens the member list, an external login page or
 * AddBoxActivity.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.module.BoxInfoBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.event.AddMemberEvent
import app.event.BoxRefreshEvent
import views.gone
import views.visible
import im.ui.view.CustomTextView

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BoxTalkManageActivity : BoxTalkManagerBaseActivity() {

    @SuppressLint("CheckResult")
    fun getBoxInfo(){
        // Work runs on the io scheduler and results arrive on the main thread, since setData and
        // the toast touch views. A return_code of 0 fills the screen; any other code shows the
        // returned description.
        AppConfigManager.getInstance().boxInfo.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({t->
                    if (t.return_code==0){
                        setData(t.server_info)
                    }else{
                        getIBaseActivity().showToast(t.description)
                    }
                    // This is called on both the success and error paths, so the badge is redrawn
                    // even when the fetch fails.
                    refreshPaoPoUI()
                },{e->
                    Log.e(TAG,e.message)
                    e.printStackTrace()
                    refreshPaoPoUI()
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_manage)
        findViewById<ImageView>(R.id.mIVBack).setOnClickListener { finish() }
        findViewById<RelativeLayout>(R.id.manage_member).setOnClickListener {
            startActivity(Intent(this@BoxTalkManageActivity,BoxTalkManageListActivity::class.java))
        }
        // Opens the user login page of the server in an external viewer
        findViewById<RelativeLayout>(R.id.add_member).setOnClickListener {
            intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(AppConfigManager.getInstance().getM5MBase() + "/app/userLogin")
            startActivity(intent)
        }
        // Forces the add-member row visible whatever its layout default is.
        findViewById<RelativeLayout>(R.id.add_member).visibility = View.VISIBLE
        // Registering enables the two @Subscribe methods below, and each of them runs getBoxInfo
        // again on the main thread.
        EventBusUtils.register(this)
        getBoxInfo()
        findViewById<RelativeLayout>(R.id.manage_other_box).setOnClickListener {
            startActivity(Intent(this,AddBoxActivity::class.java))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: BoxRefreshEvent) {
        getBoxInfo()
    }

    override fun onResume() {
        super.onResume()
        refreshPaoPoUI()
    }

    fun  refreshPaoPoUI(){
        // A positive pending count shows the badge with that number and a fixed label. Otherwise
        // the badge is hidden and the label gives the friend server count: for example, 3 servers
        // formats box_content_56 with 3, and zero servers falls back to box_connect_2.
        val req_count = AppConfigManager.paopaoReqCount
        if (req_count > 0) {
            findViewById<CustomTextView>(R.id.req_paopao_txt).visible()
            findViewById<CustomTextView>(R.id.req_paopao_txt).text = req_count.toString()
            findViewById<CustomTextView>(R.id.other_box_count).text = ResourceUtils.getString(context, R.string.box_content_55)
        }else{
            val friend_server_size = AppConfigManager.getInstance().getFriendServers().size
            findViewById<CustomTextView>(R.id.other_box_count).text = if(friend_server_size>0) ResourceUtils.getString(context, R.string.box_content_56, friend_server_size) else ResourceUtils.getString(context, R.string.box_connect_2)
            findViewById<CustomTextView>(R.id.req_paopao_txt).gone()
        }
    }

    @SuppressLint("SetTextI18n")
    fun setData(data: BoxInfoBean.Server_info) {
        findViewById<CustomTextView>(R.id.box_id).text = data.server_id
        // Only this exact end time shows the fixed text instead of a date. If date formatting
        // throws, the time field is left empty rather than failing the screen.
        val time_valid = if (data.license_endtime == 4102415999000L) {
            "永久"
        } else {
            try {
                DateUtils.formatDate(data.license_endtime)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i(TAG, "time is error," + e.message)
                ""
            }

        }
        findViewById<CustomTextView>(R.id.time).text = time_valid
        // Both counts are shown with the same fixed unit suffix appended.
        findViewById<CustomTextView>(R.id.count).text = "${data.license_max_user_count}人"
        findViewById<CustomTextView>(R.id.manage_count).text = "${data.current_user_count}人"
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AddMemberEvent) {
        getBoxInfo()
    }

    companion object {
        internal const val TAG = "BoxTalkManageActivity"
    }
}
