/*
 * Callback for the launcher activity that closes the progress dialog, then either starts the
 * complaint flow or shows an unknown-error alert.
 */
package ak.im.ui.activity

import android.content.Context
import app.im.R
import ak.im.utils.GardeRexUtils
import ak.im.utils.ResourceUtils

class ComplaintCallback(private val activity: AKeyLauncherActivity,
                        private val checkDb: Boolean,
                        private val context: Context) : (AKeyLauncherActivity) -> Unit {

    override fun invoke(p1: AKeyLauncherActivity) {
        activity.iBaseActivity.dismissPGDialog()
        // Database init runs only when checkDb is true; if checkDb is false or init fails, the
        // alert path is taken, and its confirm button just closes the alert.
        if (checkDb && activity.initDatabase()) {
            GardeRexUtils.complaint(context)
        } else {
            activity.iBaseActivity.showAlertDialog(ResourceUtils.getString(activity,
                    R.string.lng_report_unkown_error),
                    ResourceUtils.getString(activity, R.string.lng_report_alert_confirm),
                    {
                        activity.iBaseActivity.dismissAlertDialog()
                    }, true)
        }
    }
}
