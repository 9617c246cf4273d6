package rcvLanTextView;

import ak.im.sdk.manager.MessageManager;
import ak.im.utils.EventBusUtils;
import event.MessagesRemovedEvent;

import org.json.JSONArray;

import task.RecvTask;

/**
 * The peer confirms that it destroyed the listed messages: this account's copies go too.
 */
public class BulkDestroyReceiptTask implements RecvTask {
    private final JSONArray uniqueIds;
    private final String jid;

    public BulkDestroyReceiptTask(JSONArray uniqueIds, String jid) {
        this.uniqueIds = uniqueIds;
        this.jid = jid;
    }

    @Override
    public void execute() {
        MessageManager.getInstance().destroyMessages(jid, uniqueIds);
        EventBusUtils.sendEvent(new MessagesRemovedEvent(uniqueIds));
    }
}
