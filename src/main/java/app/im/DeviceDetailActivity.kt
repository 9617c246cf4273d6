/*
 * Shows one device's details, read from the parcelable "deviceBean" extra, and lets the user
 * either cancel that device's authorization or force it offline. onCreate reads the extra and
 * calls init, which fills the labels and wires the buttons. Each action button opens a
 * confirmation dialog whose callback sends a request through AppConfigManager on an io thread and
 * handles the reply on the main thread. A return code of 0 counts as success: the force-offline
 * and non-master cancel paths then close the screen, while cancelling the master device starts
 * ExitThread behind a progress dialog.
 */
package app.im

import ak.im.module.DeviceBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.activity.SwipeBackActivity
import im.ui.view.CustomTextView
import im.ui.view.LanButton
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import views.gone
import views.visible
import task.ExitThread

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.RelativeLayout

import com.asim.protobuf.Garderex

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DeviceDetailActivity :SwipeBackActivity() {
    /**
     * Null until onCreate reads the intent extra, and it stays null when the extra is missing;
     * init then treats both the master and online flags as false.
     */
    var deviceBean: DeviceBean? = null
    fun init() {
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener {
            onBackClick(it)
        }
        findViewById<CustomTextView>(R.id.device_name).text = deviceBean?.deviceName
        // A missing bean counts as not master, so the master badge is hidden and the cancel button
        // uses the authorization wording rather than the master wording.
        val master = deviceBean?.isMaster ?: false
        if (master) {
            findViewById<RelativeLayout>(R.id.master).visible()
        } else {
            findViewById<RelativeLayout>(R.id.master).gone()
        }
        val online = deviceBean?.isOnline ?: false
        if (online) {
            findViewById<CustomTextView>(R.id.online).visible()
        } else {
            findViewById<CustomTextView>(R.id.online).gone()
        }
        findViewById<CustomTextView>(R.id.device_time).text = deviceBean?.deviceTime
        findViewById<CustomTextView>(R.id.device_ip).text = deviceBean?.deviceIp
        findViewById<CustomTextView>(R.id.device_version).text = deviceBean?.appVersion
        findViewById<Button>(R.id.cancel_btn).apply {
            text = if (master) ResourceUtils.getString(context, R.string.cancel_master_device) else ResourceUtils.getString(context, R.string.cancel_authorization_device)
            setOnClickListener {
                // master is captured at init time, so the confirm path uses this flag rather than
                // re-reading deviceBean.
                onCancelClick(master, this, it)
            }
        }
        findViewById<LanButton>(R.id.login_out).apply {
            // Force-offline is offered only for an online device that is not the master:
            // master=false and online=true gives VISIBLE, and any other pair gives GONE.
            visibility = if (master || !online) View.GONE else View.VISIBLE
            setOnClickListener { onLoginOutClick(this, it) }
        }
    }

    @SuppressLint("CheckResult")
    fun loginOut(id: String) {
        // The request runs on an io thread, and its result or error is delivered on the main
        // thread, where the handlers show toasts.
        AppConfigManager.getInstance().offLineDevice(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ handleLoginOutResponse(it) }, { handleLoginOutError(it) })
    }

    private fun handleLoginOutError(it: Throwable) {
        it.printStackTrace()
        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.failed))
    }

    private fun handleLoginOutResponse(it: Garderex.OfflienTrustDeviceResponse) {
        // Only return code 0 is success and closes this screen; any other code keeps the screen
        // open and shows a failure toast.
        if (it.result.returnCode == 0) {
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.success))
            this.finish()
        } else {
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.failed))
        }
    }

    private fun onLoginOutConfirm(it: View) {
        // Reached only from the confirmation dialog opened by onLoginOutClick; the view argument
        // is not used, only the stored bean's id.
        val deviceId = deviceBean!!.deviceId
        loginOut(deviceId)
    }

    private fun onLoginOutClick(it: LanButton, v: View) {
        iBaseActivity.showAlertDialog(ResourceUtils.getString(it.context, R.string.device_detail_force_out)) {
            onLoginOutConfirm(it)
        }
    }

    private fun onCancelConfirm(master: Boolean, v: View) {
        // The dialog is dismissed first, so it closes even when the bean is missing or starting
        // the request throws.
        iBaseActivity.dismissAlertDialog()
        if (this@DeviceDetailActivity.deviceBean == null) {
            Log.e("DeviceDetailActivity", "deviceBean is null,finish it")
            finish()
            return
        }
        // Exceptions thrown while starting the request are logged and swallowed here; errors from
        // the request itself go to handleCancelMasterError instead.
        try {
            val deviceId = this@DeviceDetailActivity.deviceBean!!.deviceId
            cancelMaster(deviceId, master)
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e("DeviceDetailActivity", e.message)
        }
    }

    private fun onCancelClick(master: Boolean, button: Button, v: View) {
        val string = ResourceUtils.getString(button.context, if (master) R.string.cancel_master_device_hint else R.string.cancel_authorization_device_hint)
        iBaseActivity.showAlertDialog(string) { onCancelConfirm(master, it) }
    }

    private fun onBackClick(it: View) {
        finish()
    }

    /**
     * 将解绑结果返回界面
     * @param master true主生设备被解绑 false 授权设备被解绑
     */
    private fun handleCancelMasterResponse(master: Boolean, response: Garderex.CancelAuthDeviceResponse) {
        if (response.result.returnCode == 0) {
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.success))
            // Unbinding the master device shows a progress dialog and starts ExitThread(this, 1),
            // while an authorized device only closes this screen.
            if (master) {
                iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.exiting_mixin))
                ExitThread(this, 1).start()
            } else {
                this@DeviceDetailActivity.finish()
            }
        } else {
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.failed))
        }
    }

    @SuppressLint("CheckResult")
    fun cancelMaster(id: String, master: Boolean) {
        // Same threading as loginOut: the request runs on io and both handlers run on the main
        // thread, where they can show toasts and dialogs.
        AppConfigManager.getInstance().cancelDevice(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ handleCancelMasterResponse(master, it) }, { handleCancelMasterError(it) })
    }

    private fun handleCancelMasterError(it: Throwable) {
        it.printStackTrace()
        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.failed))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title feature has to be requested before setContentView, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_detail)
        // init reads deviceBean, so it must run after the extra has been read.
        deviceBean = intent.getParcelableExtra("deviceBean")
        init()
    }
}
