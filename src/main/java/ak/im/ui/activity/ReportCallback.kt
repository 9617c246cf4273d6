/*
 * Callback that opens the pending report URL in a web page when checkDb is true and the database
 * initializes, otherwise shows an unknown-error alert.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.ResourceUtils

class ReportCallback(private val checkDb: Boolean,
                     private val activity: AKeyLauncherActivity) : (AKeyLauncherActivity) -> Unit {

    override fun invoke(p1: AKeyLauncherActivity) {
        // Read before the clear below, since its URL is needed for the web page.
        val autoLauncherData = AppConfigManager.getInstance().openReportData
        if (checkDb && activity.initDatabase()) {
            GardeRexUtils.startWebActivityForReport(autoLauncherData.url, activity)
        } else {
            activity.iBaseActivity.showAlertDialog(ResourceUtils.getString(activity,
                    R.string.lng_report_unkown_error),
                    ResourceUtils.getString(activity, R.string.lng_report_alert_confirm),
                    {
                        activity.iBaseActivity.dismissAlertDialog()
                    }, true)
        }
        // Runs after both branches, so the pending report data is cleared whether or not the page
        // opened.
        AppConfigManager.getInstance().setOpenReportData(null, true)
    }
}
