/*
 * execute deletes the listed ids from the chat with jid through MessageManager and logs the count
 * with stanzaId. It then posts MessagesDeletedEvent and BulkRemoteDestroyEvent on the EventBus.
 * The receipt goes out last, after the local deletion and both events.
 */
package rcvLanTextView;

import ak.im.sdk.manager.MessageManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import app.event.MessagesDeletedEvent;
import events.BulkRemoteDestroyEvent;

import org.json.JSONArray;
import org.json.JSONObject;

import task.RecvTask;

/**
 * The peer destroyed many of the chat's messages at once: they are deleted here too, and (from
 * version 1 of the command on) the peer gets a receipt listing them.
 */
public class BulkDestroyRecvTask implements RecvTask {
    private final JSONArray uniqueIds;
    private final String jid;
    private final int version;
    private final String stanzaId;

    public BulkDestroyRecvTask(JSONArray uniqueIds, String jid, int version, String stanzaId) {
        this.uniqueIds = uniqueIds;
        this.jid = jid;
        this.version = version;
        this.stanzaId = stanzaId;
    }

    @Override
    public void execute() {
        int deleted = MessageManager.getInstance().destroyMessages(jid, uniqueIds);
        Log.i("BulkDestroyRecvTask", "bulk destroy " + stanzaId + " deleted " + deleted);
        EventBusUtils.sendEvent(new MessagesDeletedEvent(uniqueIds));
        EventBusUtils.sendEvent(new BulkRemoteDestroyEvent());
        // A version of 0 or below sends no receipt, but the deletion and events above still
        // happen.
        if (version >= 1) {
            // A failure to build or send the receipt is only logged, so the local deletion stands
            // and execute returns normally.
            try {
                JSONObject body = new JSONObject();
                // The receipt carries the whole uniqueIds array as received, whatever count
                // destroyMessages returned.
                body.put("destroy_msgs_id_list_key", uniqueIds);
                MessageManager.sendCtrlMessage(jid, "bulk_remote_destroy_receipts", body.toString(), null);
            } catch (Exception e) {
                Log.w("BulkDestroyRecvTask", "receipt failed:" + e.getMessage());
            }
        }
    }
}
