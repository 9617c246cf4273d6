/*
 * Shows and changes the account's auto-deactivation setting: a switch turns it on or off, and a
 * row opens AutoLogoutTimeActivity to choose the interval. Both paths end in setAutoCancel. It
 * checks server-off mode and whether auto-cancel is already active, then sends the change through
 * UserManager on an io thread and handles the reply on the main thread. initData redraws the
 * switch, the interval text and the row's visibility from UserManager and AppConfigManager. It
 * runs on create, after a failed or erroring request, and on each RefreshEvent received while
 * registered with EventBus between onCreate and onDestroy.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.BiometricSettings
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.settings.CancellationSettingActivity
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import events.RefreshEvent
import app.event.ToastEvents
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_deactive.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AutoDeactivateAccountSettingActivity : SwipeBackActivity() {

    /**
     * Returns without any request in server-off mode (showing a dialog) or while auto-cancel is
     * active (showing a toast).
     */
    private fun setAutoCancel(enable: Boolean, time: Int){
        if(AppConfigManager.getInstance().isOffServerModel()){
            GardeRexUtils.showServerOffDialog(this)
            return
        }
        if(AppConfigManager.getInstance().isAutoCancel()) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(this, R.string.lng_deactivate_account_auto_set_error_alert)))
            return
        }

        // The progress dialog is dismissed in both the success and the error callback.
        iBaseActivity.showPGDialog(ResourceUtils.getString(this, R.string.waiting))

        UserManager.getInstance().setUserPrivateInfo(enable, time)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe(
                        { baseRsp ->
                            iBaseActivity.dismissPGDialog()
                            // Only a non-zero returnCode counts as failure: the server's
                            // description is shown and initData puts the switch and text back to
                            // the stored values; a zero code changes nothing on this screen.
                            if(baseRsp.result.returnCode!= 0) {
                                Log.i(TAG, "setUserPrivateInfo failed,$baseRsp")
                                EventBusUtils.sendEvent(ToastEvents.newToastEvent(baseRsp.result.description))
                                initData()//刷新

                            }
                        },
                        { e ->
                            iBaseActivity.dismissPGDialog()
                            Log.i(TAG, "setUserPrivateInfo error,${e.message}")
                            // Errors show a generic failure string rather than the exception text,
                            // which goes only to the log.
                            EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(this, R.string.add_new_user_failure)))
                            initData()//刷新
                        }
                )
    }

    private fun initData(){
        txt_auto_logout_time.text = showAutoLogoutTime(UserManager.getInstance().autoCancelTime())
        switch_account_auto_logout.setCheckedImmediatelyNoEvent(UserManager.getInstance().isAutoCancelBtn())
        // This keeps the switch in line with the guard in setAutoCancel, which refuses changes
        // while auto-cancel is active.
        switch_account_auto_logout.isEnabled = !AppConfigManager.getInstance().isAutoCancel()//自毁启动状态不能修改开关
        // The interval row is shown only while the switch is checked.
        updateAutoLogoutTimeVisibility(switch_account_auto_logout.isChecked)
    }

    private fun initView() {
        btn_back.setOnClickListener {
            finish()
        }

        btn_deactivate.setOnClickListener {
            var intent = Intent()
            intent.setClass(context!!, CancellationSettingActivity::class.java)
            startActivity(intent)
        }

        // Each toggle sends isChecked together with the interval currently stored in
        // BiometricSettings.
        switch_account_auto_logout.setOnCheckedChangeListener { buttonView, isChecked ->
            setAutoCancel(isChecked, BiometricSettings.getInstance().getUserAutoCancelTime())
        }

        btn_auto_logout_time.setOnClickListener {
            var intent = Intent()
            intent.setClass(context!!, AutoLogoutTimeActivity::class.java)
            // Request code 101 is the one onActivityResult handles.
            startActivityForResult(intent, 101)
        }
    }

    private fun updateAutoLogoutTimeVisibility(visible: Boolean) {
        btn_auto_logout_time.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Acts only on RESULT_OK with request 101; a missing time_option reads as -1 and is ignored.
     * For example, picking the second row returns 1, which calls setAutoCancel(true, 1) and so
     * also turns the feature on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                101 -> {
                    var time: Int? = data?.getIntExtra("time_option", -1)
                    time?.let {
                        if(it >= 0) setAutoCancel(true, it)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deactive)
        doNotRefreshTitle = true
        // Registered before initData, so a RefreshEvent posted from then on redraws the screen.
        EventBusUtils.register(this)
        initView()
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RefreshEvent) {
        initData()
    }

    /**
     * Maps the stored index 0–4 to the interval strings; for example 2 gives
     * lng_deactivate_account_auto_interval_6, and any other value gives empty text.
     */
    fun showAutoLogoutTime(autoTime: Int): String {
        return when(autoTime){
            0 -> ResourceUtils.getString(this, R.string.lng_deactivate_account_auto_interval_1)
            1 -> ResourceUtils.getString(this, R.string.lng_deactivate_account_auto_interval_3)
            2 -> ResourceUtils.getString(this, R.string.lng_deactivate_account_auto_interval_6)
            3 -> ResourceUtils.getString(this, R.string.lng_deactivate_account_auto_interval_12)
            4 -> ResourceUtils.getString(this, R.string.lng_deactivate_account_auto_interval_24)
            else -> ""
        }
    }

    companion object {
        private const val TAG = "AutoDeactivateAccountSettingActivity"
    }
}
