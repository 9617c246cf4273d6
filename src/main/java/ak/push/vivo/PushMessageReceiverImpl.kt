/*
 * Handles clicks on vivo push notifications. It reads the message body and type from the
 * notification params, parses the body as JSON and hands the context, type and object to
 * IntentManager. Registration ids are only logged.
 */
package ak.push.vivo

import ak.im.sdk.manager.IntentManager
import ak.im.utils.Log

import android.content.Context

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class PushMessageReceiverImpl : OpenClientPushMessageReceiver() {

    companion object {
        const val TAG = "PushMessageReceiverImpl"
    }

    override fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage?) {
        Log.i(TAG, "we receive vivo push msg:$msg")
        // A null message is dropped before its params are read.
        if (msg == null) {
            return
        }

        val messageBody = msg.params["asim_message_body"] as String?
        val messageType = msg.params["asim_message_type"] as String?
        val jsonObject: JSONObject? = JSON.parseObject(messageBody)
        // The type and the parsed object are passed along as found, so missing params reach the
        // handler as nulls.
        IntentManager.Singleton.handleIntent(context, messageType, jsonObject)

    }

    override fun onReceiveRegId(context: Context?, regId: String?) {
        Log.i(TAG, "check reg id:$regId")

    }
}
