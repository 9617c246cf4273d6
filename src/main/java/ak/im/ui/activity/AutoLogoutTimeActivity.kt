/*
 * Lets the user pick one of five auto-deactivation intervals and returns the choice to the caller
 * instead of saving it. Each row passes an index from 0 to 4 to saveAutoLogoutTime. That method
 * puts the index under "time_option" with RESULT_OK and finishes, unless server-off mode or active
 * auto-cancel blocks it. initData marks the stored index in green with its check image, and greys
 * the other rows while auto-cancel is active. It runs on create and on each RefreshEvent.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Window
import androidx.core.content.ContextCompat
import events.RefreshEvent
import app.event.ToastEvents
import views.ViewUtils
import kotlinx.android.synthetic.main.activity_auto_logout_time.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AutoLogoutTimeActivity : SwipeBackActivity() {

    /**
     * Uses the same two guards as setAutoCancel in AutoDeactivateAccountSettingActivity; a blocked
     * pick leaves this page open and returns nothing.
     */
    private fun saveAutoLogoutTime(autoTime: Int){
        if(AppConfigManager.getInstance().isOffServerModel()){
            GardeRexUtils.showServerOffDialog(this)
            return
        }
        if(AppConfigManager.getInstance().isAutoCancel()) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(this, R.string.lng_deactivate_account_auto_set_error_alert)))
            return
        }

        // The caller reads "time_option" for request 101 and passes it to setAutoCancel(true, …).
        var data: Intent = Intent()
        data.putExtra("time_option", autoTime)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun initData(){
        // Base colour for every row; the stored row is then turned green.
        var color = if(AppConfigManager.getInstance().isAutoCancel()) {
            ContextCompat.getColor(this, R.color.bonchat_enable_gray)
        } else {
            ContextCompat.getColor(this, R.color.bonchat_text_black)
        }
        txt_1.setTextColor(color)
        txt_3.setTextColor(color)
        txt_6.setTextColor(color)
        txt_12.setTextColor(color)
        txt_24.setTextColor(color)

        // All checks are hidden first, so only the stored index is marked; a value outside 0–4
        // leaves no row marked.
        ViewUtils.gone(image_1)
        ViewUtils.gone(image_3)
        ViewUtils.gone(image_6)
        ViewUtils.gone(image_12)
        ViewUtils.gone(image_24)

        when(UserManager.getInstance().autoCancelTime()){
            0 -> {
                txt_1.setTextColor(ContextCompat.getColor(this, R.color.main_green))
                ViewUtils.visible(image_1)
            }
            1 -> {
                txt_3.setTextColor(ContextCompat.getColor(this, R.color.main_green))
                ViewUtils.visible(image_3)
            }
            2 -> {
                txt_6.setTextColor(ContextCompat.getColor(this, R.color.main_green))
                ViewUtils.visible(image_6)
            }
            3 -> {
                txt_12.setTextColor(ContextCompat.getColor(this, R.color.main_green))
                ViewUtils.visible(image_12)
            }
            4 -> {
                txt_24.setTextColor(ContextCompat.getColor(this, R.color.main_green))
                ViewUtils.visible(image_24)
            }
        }
    }

    private fun initView() {
        btn_back.setOnClickListener {
            finish()
        }

        // The row order matches the indices in showAutoLogoutTime: layout_1 is 0 and layout_24 is
        // 4.
        layout_1.setOnClickListener {
            saveAutoLogoutTime(0)
        }

        layout_3.setOnClickListener {
            saveAutoLogoutTime(1)
        }

        layout_6.setOnClickListener {
            saveAutoLogoutTime(2)
        }

        layout_12.setOnClickListener {
            saveAutoLogoutTime(3)
        }

        layout_24.setOnClickListener {
            saveAutoLogoutTime(4)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auto_logout_time)
        doNotRefreshTitle = true
        initView()
        initData()
        // EventBus throws when the same subscriber registers twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RefreshEvent) {
        initData()
    }

}
