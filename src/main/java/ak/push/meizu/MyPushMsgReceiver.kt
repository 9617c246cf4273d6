/*
 * Receives Meizu push SDK callbacks. Arrived and clicked notifications are both forwarded to
 * AKPushManager.handleMeiZuPushEvent. A registration status either reports the push id as a
 * success or records an error message. The notification builder is given the app's status bar
 * icon, and the other callbacks do nothing.
 */
package ak.push.meizu

import app.im.R
import ak.im.utils.Log
import ak.push.AKPushManager

import android.content.Context

import com.meizu.cloud.pushsdk.MzPushMessageReceiver
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus

class MyPushMsgReceiver : MzPushMessageReceiver() {

    /**
     * Null messages are dropped. Otherwise arrival and click make the same manager call with the
     * same arguments.
     */
    override fun onNotificationArrived(context: Context, message: MzPushMessage?) {
        if (message == null) {
            return
        }
        AKPushManager.getInstance().handleMeiZuPushEvent(context, message)

    }

    override fun onNotificationClicked(context: Context, message: MzPushMessage?) {
        Log.i("MyPushMsgReceiver","check meizu push data:" + message)
        if (message == null) {
            return
        }
        AKPushManager.getInstance().handleMeiZuPushEvent(context, message)

    }

    override fun onRegister(context: Context, regId: String) {

    }

    override fun onUnRegisterStatus(context: Context, unRegisterStatus: UnRegisterStatus) {
    }

    override fun onRegisterStatus(context: Context, registerStatus: RegisterStatus) {
        // The code is compared as the string "200". Any other value, including null, takes the
        // error branch: a code of "500" with message "x" records "meizu-code:500,reason:x".
        if (registerStatus.code == "200") {
            AKPushManager.getInstance().registerSuccess(registerStatus.pushId)
        } else {
            AKPushManager.getInstance().setErrorMsg("meizu-code:${registerStatus.code},reason:${registerStatus.message}")
        }
        // Logged after either branch, so failed registrations are logged with their push id too.
        Log.i("MyPushMsgReceiver","check register code:${registerStatus.code},push id:${registerStatus.pushId}")
    }
    override fun onUnRegister(context: Context, success: Boolean) {
    }

    override fun onSubAliasStatus(
        context: Context,
        subAliasStatus: SubAliasStatus
    ) {
    }

    override fun onPushStatus(
        context: Context,
        pushSwitchStatus: PushSwitchStatus
    ) {
    }

    override fun onSubTagsStatus(
        context: Context,
        subTagsStatus: SubTagsStatus
    ) {
    }

    override fun onUpdateNotificationBuilder(pushNotificationBuilder: PushNotificationBuilder?) {
        // The !! makes this throw if the SDK passes a null builder.
        pushNotificationBuilder!!.setStatusBarIcon(R.drawable.ic_logo_48x48)
    }

}
