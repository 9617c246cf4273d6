/*
 * Callback run with the launcher activity that closes its progress and result dialogs, then
 * empties the account and code inputs.
 */
package ak.im.ui.activity

import im.ui.view.ClearEditText
import app.im.R
class ClearInputsCallback(private val activity: AKeyLauncherActivity) : (AKeyLauncherActivity) -> Unit {

    override fun invoke(p1: AKeyLauncherActivity) {
        activity.iBaseActivity.dismissPGDialog()
        activity.resultDialog?.dismiss()
        activity.findViewById<ClearEditText>(R.id.accountInput).setText("")
        activity.findViewById<ClearEditText>(R.id.codeInput).setText("")
    }
}
