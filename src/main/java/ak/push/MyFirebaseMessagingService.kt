/*
 * Handles incoming Firebase push messages by logging the sender, the data payload and the
 * notification body, then parsing the "asim_message_body" data entry as JSON. If the core service
 * is already running, it posts a NotifyEvent on the event bus and stops there. Otherwise it sets
 * OPEN_WINDOW_FLAG, starts the core service for VoIP and, when the body was parsed, passes it to
 * VoIpManager. A refreshed token is logged and passed on to sendRegistrationTokenToServer.
 */
package ak.push

import ak.application.AKApplication
import app.im.ContextBroadcaster
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import event.NotifyEvent

import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.pjsip.pjsua2.app.VoIpManager

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: ${remoteMessage.data}")
            handleDataPayload()
        }

        val notification = remoteMessage.notification
        notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
        }

        var msgObj :JSONObject? = null
        try {
            // A parse exception is caught and leaves msgObj null, so the VoIP handoff below is
            // skipped. The service is still started in that case.
            msgObj = JSON.parseObject(remoteMessage.data?.get("asim_message_body"))
        } catch (e: Exception) {
            Log.e(TAG,"parse json failed,${e.message}")
            e.printStackTrace()
        }
        // While the core service runs, the event bus notification is the only action taken. The
        // return skips both the VoIP handoff and the code after this branch.
        if (AKApplication.isCoreServiceRunning()) {
            EventBusUtils.sendEvent(NotifyEvent("onNotificationMessageArrived"))
            return
        } else {
            Log.i(TAG, "startAKCoreServiceForVoip")
            // The flag is set before the service start call, and both happen whether or not the
            // body parsed.
            AKApplication.OPEN_WINDOW_FLAG = true
            GardeRexUtils.startAKCoreServiceForVoip(ContextBroadcaster.get())

            // The body goes to VoIpManager only after the start request has been issued, and only
            // when parsing produced an object.
            if(msgObj != null) {
                VoIpManager.getInstance().handleVoIPPushMessage(msgObj)
            }

        }

        try {
            val msgType = ""
            if (msgObj != null && !TextUtils.isEmpty(msgType)) {
                val isInvite = msgType == "voip_invite"
                val tFlag = if (isInvite) {
                    "0"
                } else {
                    "1"
                }
                val id = if (isInvite) {
                    msgObj["voipSessionId"] as String?
                } else {
                    if ("Audio" != msgObj["type"] as String?) {
                        return
                    }
                    msgObj["callId"] as String?
                }
                val username = msgObj["caller"] as String?
                val timestamp = msgObj["timestamp"] as String?
                val aliyunMap = HashMap<String, String>()
                aliyunMap["t"] = tFlag
                aliyunMap["id"] = id!!
                aliyunMap["username"] = username!!
                aliyunMap["timestamp"] = timestamp!!
                AKCCheckPoint.aliyunLog(aliyunMap, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_VOIP_PUSH.value)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Log.e(TAG,"aliyun failed ,reason is ${e.message}")
        }
    }

    private fun handleDataPayload() {
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        sendRegistrationTokenToServer(token)
    }

    private fun sendRegistrationTokenToServer(token: String?) {
        Log.d(TAG, "sendRegistrationTokenToServer($token)")

    }
}
