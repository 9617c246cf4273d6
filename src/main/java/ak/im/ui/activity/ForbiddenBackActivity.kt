package ak.im.ui.activity

import ak.im.sdk.manager.AppConfigManager
import app.im.R

/**
 * A screen whose back key can be held back while it works (registration steps, ...).
 */
open class ForbiddenBackActivity : SlideBaseActivity() {
    /** Whether leaving the screen drops the sign-up in progress (its code request). */
    private var drop = false

    /** True keeps the screen open when back is pressed. */
    open fun shouldInterceptBack(): Boolean = false

    /** With true, leaving through the terminate dialog forgets the sign-up begun here. */
    fun setDrop(drop: Boolean) {
        this.drop = drop
    }

    /** Back was held back: asks whether to stop. */
    open fun onBackIntercepted() {
        showTerminateDialog()
    }

    /** Asks whether to stop here; stopping drops the sign-up (when set to) and closes the screen. */
    fun showTerminateDialog() {
        getIBaseActivity().showAlertDialog(getString(R.string.account_terminate_hint), {
            getIBaseActivity().dismissAlertDialog()
            if (drop) AppConfigManager.getInstance().reqSignUpResult = null
            finish()
        }, {
            getIBaseActivity().dismissAlertDialog()
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (shouldInterceptBack()) {
            onBackIntercepted()
            return
        }
        super.onBackPressed()
    }
}
