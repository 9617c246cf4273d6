/*
 * Decides whether forwarding or sharing to a chosen contact needs a confirmation dialog, and
 * builds the text for that dialog. forwardConfirm checks the purpose against two fixed lists and
 * GardeRexUtils.isOutsideSend. It then either runs the given action at once or shows an alert
 * whose confirm button runs it. getConfirmTip picks the text, preferring a per-message tip from
 * GlobalValueProvider over purpose-based strings. getBroadcastName joins contact nicknames into
 * one short label.
 */
package ak.im.sdk.manager

import android.app.Activity
import android.view.View
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import app.im.ContextBroadcaster
import app.im.R
import ak.im.module.ChatMessage
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.UserListActivity
import ak.im.utils.GardeRexUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils

abstract class ForwardHelper {
    companion object {
        /**
         * Forward purposes; a match selects the forward wording in getConfirmTip.
         */
        private val encodedPurposes = listOf(
            "dHJhbnNtaXQtbmV3LW1zZw==",
            "dHJhbnNtaXRfbXNncw==",
            "dHJhbnNtaXQtYQ==")
        /**
         * Share purposes; a match, like a purpose accepted by GardeRexUtils.isOutsideSend, selects
         * the share wording in getConfirmTip.
         */
        private val sharePurposes = listOf(
            "outside_send",
            "me.chatbot.ak_share_action")
        /**
         * True for any purpose in either list or accepted by GardeRexUtils.isOutsideSend; every
         * other purpose skips the dialog.
         */
        private fun needsForwardConfirm(purpose: String?): Boolean {
            if ((encodedPurposes + sharePurposes).contains(purpose)) {
                return true
            }
            if (GardeRexUtils.isOutsideSend(purpose)) {
                return true
            }
            Log.i("ForwardHelper","not in list, so no need show forward confirm purpose is "+purpose)
            return false
        }

        @JvmStatic
        fun forwardConfirm(@NonNull iBaseActivity: IBaseActivity, @NonNull nickName: String, @Nullable purpose: String?, @Nullable chatMessage: ChatMessage?, forwardOrDoOtherThings: () -> Unit) {
            // With no confirmation needed, the action runs synchronously inside this call.
            // Otherwise it runs later, and only if the user confirms; cancel just closes the
            // dialog.
            if (needsForwardConfirm(purpose)) {
                val activity = iBaseActivity.activity
                iBaseActivity.showAlertDialog(
                    getConfirmTip(activity, purpose, chatMessage, nickName),
                    { v -> onConfirmClick(forwardOrDoOtherThings, iBaseActivity, v) },
                    { v -> onCancelClick(iBaseActivity, v) })
                Log.i("ForwardHelper","show forward confirm  purpose is "+purpose)
            } else {
                forwardOrDoOtherThings.invoke()
                Log.i("ForwardHelper","not need show forward confirm, purpose is "+purpose)
            }
        }

        private fun onConfirmClick(forwardOrDoOtherThings: () -> Unit, iBaseActivity: IBaseActivity, v: View) {
            // The action runs before the dialog is dismissed, so it executes while the dialog is
            // still shown.
            forwardOrDoOtherThings.invoke()
            iBaseActivity.dismissAlertDialog()
        }

        private fun onCancelClick(iBaseActivity: IBaseActivity, v: View) {
            iBaseActivity.dismissAlertDialog()
        }

        @JvmStatic
        fun getConfirmTip(activity: Activity, purpose: String?, chatMessage: ChatMessage?, nickName: String, justNames: Boolean = false): String {
            var forwardConfirmTip = ""
            chatMessage?.let {
                val forwardTip = GlobalValueProvider.getForwardTip(it.uniqueId)
                // A missing tip is mapped to -1, meaning no string; a found tip is a string
                // resource formatted with nickName.
                val tip = forwardTip ?: -1
                forwardConfirmTip = if (tip != -1) {
                    ResourceUtils.getString(activity, tip, nickName)
                } else {
                    ""
                }
            }

            if (justNames) {
                return nickName
            }

            // A message-specific tip is kept as it is; purpose wording is used only when that tip
            // is empty.
            if (forwardConfirmTip.isNotEmpty()) {

            } else if (encodedPurposes.contains(purpose)) {
                // In UserListActivity, several names joined by "、" get the user's own nickname
                // prepended: "Me" and "A、B" give "Me、A、B". Anything over 15 characters is cut to
                // 12 plus "...", 15 in total.
                if (activity is UserListActivity && nickName.contains("、")) {
                    var newUserNames="${UserManager.getInstance().getUserMe().getNickName()}、$nickName"
                    if (newUserNames.length > 15){
                        newUserNames=newUserNames.substring(0,12)+"..."
                    }
                    forwardConfirmTip = ResourceUtils.getString(
                        activity,
                        R.string.new_transform_6,
                        newUserNames
                    )
                } else {
                    forwardConfirmTip = ResourceUtils.getString(
                        activity,
                        R.string.dialog_forward_message,
                        nickName
                    )
                }
            }else if (sharePurposes.contains(purpose) || GardeRexUtils.isOutsideSend(purpose)) {
                // In UserListActivity, share purposes use new_transform_6 as forward does, but
                // without prepending the user's own nickname.
                if (activity is UserListActivity) {
                    forwardConfirmTip = ResourceUtils.getString(
                        activity,
                        R.string.new_transform_6,
                        nickName
                    )
                } else {
                    forwardConfirmTip = ResourceUtils.getString(
                        activity,
                        R.string.dialog_share_content,
                        nickName
                    )
                }
            } else {
                Log.e("ForwardHelper","purpose not find, purpose is "+purpose)
            }
            return forwardConfirmTip
        }

        @JvmStatic
        @NonNull
        fun getBroadcastName(users: List<String>): String {
            // Nicknames are joined with the splitflag string between entries. A username not found
            // in contacts adds no name but still adds its separator, so ["a","b"] with "b" unknown
            // gives a's nickname followed by one separator.
            val size = users.size
            var userNames = ""
            users.forEachIndexed { index, username ->
                val userIncontacters = UserManager.getInstance().getUserIncontacters(username)
                userIncontacters?.let { userNames += it.nickName }
                if (index + 1 < size) {
                    userNames += ResourceUtils.getString(
                        ContextBroadcaster.getResource(),
                        R.string.splitflag
                    )
                }
            }
            // Same limit as in getConfirmTip: a 20-character result becomes its first 12
            // characters plus "...".
            if (userNames.length > 15) {
                userNames = userNames.substring(0, 12)
                userNames += "..."
            }
            return userNames
        }
    }
}
