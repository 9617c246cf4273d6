package app.im.modules.dlp

import ak.im.ui.activity.SwipeBackActivity
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.event.DlpSettingsConfirmedEvent
import app.im.R
import im.ui.view.CustomTextView
import views.ViewUtils

/**
 * The data-loss-prevention limits of the files being sent: shows who may open them, opens the
 * user limit screen, and in config mode sends the files with these limits.
 */
class DLPSettingActivity : SwipeBackActivity() {

    companion object {
        @JvmStatic
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, DLPSettingActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dlp_setting)
        val back = findViewById<CustomTextView>(R.id.tv_title_back)
        back.text = ResourceUtils.getString(context, R.string.dlp_setting_title)
        back.setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.mLayoutDlpAccess).setOnClickListener { DLPLimitSettingActivity.start(this) }
        val confirm = findViewById<Button>(R.id.mBtnDlpConfirm)
        if (DLPManger.instance.mCurrentMode == DLPModeEnum.CONFIG_MODE) {
            confirm.setOnClickListener { onConfirmClick() }
        } else {
            ViewUtils.gone(confirm)
        }
    }

    override fun onResume() {
        super.onResume()
        // The user limit screen saves when it pauses, so the summary is read again on return.
        val users = currentInfo()?.accessUserNameList
        findViewById<TextView>(R.id.tvDlpAccessSummary).text = if (users.isNullOrEmpty()) {
            ResourceUtils.getString(context, R.string.dlp_full_access)
        } else {
            ResourceUtils.getString(context, R.string.dlp_setting_access_users, users.size)
        }
    }

    private fun currentInfo(): DLPInfo? = DLPManger.instance.mDLPConfigExtraInfo?.dlpInfo

    /** Hands the chosen limits to the send dialog, which sends the files with them. */
    private fun onConfirmClick() {
        val info = currentInfo() ?: DLPManger.transformDLPNullValue2Default(null)
        EventBusUtils.sendEvent(DlpSettingsConfirmedEvent(info))
        finish()
    }
}
