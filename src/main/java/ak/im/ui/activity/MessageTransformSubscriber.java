/*
 * Handles the Rx result of gathering messages to transform for the main activity: slot 0 holds the
 * old messages, slot 1 the list still needing transform and slot 2 a sender string. It logs the
 * ids and sequence numbers of both the old list and the manager's current old-transform list, then
 * starts MessageManager.newTransform with the activity's intent type, stream URI and intent. The
 * TransformResultCallback it passes reads retryCount, jsonObject and pendingMessages back from
 * this subscriber. Errors are only logged.
 */
package ak.im.ui.activity;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.Log;

import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import rx.RxObserver;

class MessageTransformSubscriber extends RxObserver<Object[]> {
    final MainActivity activity;
    final int retryCount;
    final JSONObject jsonObject;
    final ArrayList pendingMessages;

    MessageTransformSubscriber(MainActivity activity, int retryCount, JSONObject jsonObject, ArrayList pendingMessages) {
        this.activity = activity;
        this.retryCount = retryCount;
        this.jsonObject = jsonObject;
        this.pendingMessages = pendingMessages;
    }

    @Override
    public void onError(Throwable e) {
        Log.debug("MainActivity", "lwxt e is " + e.getMessage());
        e.printStackTrace();
    }

    @Override
    public void onNext(Object[] result) {
        // Slot 2 is read inside the try, so a two-element result throws there, the exception is
        // printed, and no transform starts.
        if (result != null && result.length > 1) {
            List oldMsgList = (List) result[0];
            StringBuilder sb = new StringBuilder();
            for (Object obj : oldMsgList) {
                ChatMessage msg = (ChatMessage) obj;
                sb.append(msg.getUniqueId() + "***" + msg.getmSeqNO() + ",");
            }
            ArrayList listNeedTransform = (ArrayList) result[1];
            Log.debug("MainActivity", "lwxt oldtransForm msgs is " + sb.toString() + "***" + listNeedTransform.size());
            StringBuilder sb1 = new StringBuilder();
            for (ChatMessage msg : MessageManager.getInstance().getOldTransFormMsgs()) {
                sb1.append(msg.getUniqueId() + "***" + msg.getmSeqNO() + ",");
            }
            Log.debug("MainActivity", "lwxt newTransFormMsg msgs is " + sb1.toString());

            try {
                String sender = (String) result[2];
                sender = sender == null ? "" : sender;
                // The part after the first "-" decides shouldDelete: "x-false" gives false, "x"
                // keeps the default true, and any second part other than "true" (ignoring case)
                // gives false; the full sender string is still passed on.
                String[] strings = sender.split("-");
                boolean shouldDelete = true;
                if (strings.length > 1) {
                    shouldDelete = Boolean.parseBoolean(strings[1]);
                }
                MessageManager.getInstance().newTransform(
                        activity.getIBaseActivity(),
                        oldMsgList,
                        new Object[]{activity.getIntent().getType(),
                                (Uri) activity.getIntent().getParcelableExtra(Intent.EXTRA_STREAM),
                                activity.getIntent()},
                        new TransformResultCallback(this),
                        listNeedTransform, shouldDelete, false, true, sender);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
