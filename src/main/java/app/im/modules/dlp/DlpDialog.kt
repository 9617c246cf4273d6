package app.im.modules.dlp

import android.view.View
import callback.Callback

/**
 * The dialog that asks how files go out under data-loss-prevention limits, as its callers use it.
 */
interface DlpDialog {
    fun dismiss()

    /** Runs once limits have been set for the files. */
    fun setConfirmSendListener(confirmToSend: Callback)

    /** Runs when the files are to go without limits. */
    fun setSendDirectlyListener(sendDirectlyListener: View.OnClickListener)
}
