package app.redpacket

import android.app.Dialog
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * The pay dialog of a red packet, kept by the compose screen to pass on the payment result.
 */
class RedPacketDialogHandle(private val dialog: Dialog, private val passwordView: EditText) {

    /** true closes the dialog; false clears the password so that it can be entered again. */
    fun handleResult(dispose: Boolean) {
        if (dispose) {
            dialog.dismiss()
        } else {
            passwordView.setText("")
            // The confirm button was disabled by the tap; a failed payment may be tried again.
            (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
        }
    }
}
