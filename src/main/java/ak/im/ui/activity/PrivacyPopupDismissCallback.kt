/*
 * Callback that closes the launcher activity's privacy popup, doing nothing if none exists.
 */
package ak.im.ui.activity

class PrivacyPopupDismissCallback(private val activity: AKeyLauncherActivity) :
        (AKeyLauncherActivity) -> Unit {
    override fun invoke(p1: AKeyLauncherActivity) {
        activity.privacyPopupwindow?.dismiss()
    }
}
