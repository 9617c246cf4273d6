package app.redpacket

import ak.im.utils.ResourceUtils
import android.app.Activity
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.im.R

/**
 * Builds the pay dialog of a red packet: the amount, the balance and the payment password.
 */
object RedPacketDialogFactory {

    /** Shows the dialog; its confirm button hands the entered password to onPay. */
    @JvmStatic
    fun newInstance(activity: Activity, sum: String, checkRedPocket: CheckRedPocket, onPay: (String) -> Unit): RedPacketDialogHandle {
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        val padding = (activity.resources.displayMetrics.density * 16).toInt()
        content.setPadding(padding, padding, padding, 0)
        val amount = TextView(activity)
        amount.text = ResourceUtils.getString(activity, R.string.red_packet_pay_amount, sum)
        content.addView(amount)
        val balance = TextView(activity)
        balance.text = ResourceUtils.getString(activity, R.string.red_packet_pay_balance, checkRedPocket.balance)
        content.addView(balance)
        val password = EditText(activity)
        password.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        password.hint = ResourceUtils.getString(activity, R.string.red_packet_pay_password_hint)
        content.addView(password)

        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.red_packet_pay_title)
            .setView(content)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel) { d, _ -> d.dismiss() }
            .create()
        dialog.show()
        // The dialog stays open while the payment runs; the result closes it through the handle.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val pwd = password.text.toString().trim()
            if (pwd.isNotEmpty()) {
                it.isEnabled = false
                onPay(pwd)
            }
        }
        return RedPacketDialogHandle(dialog, password)
    }
}
