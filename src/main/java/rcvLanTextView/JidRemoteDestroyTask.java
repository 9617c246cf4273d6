package rcvLanTextView;

import ak.im.sdk.manager.MessageManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import events.SingleSessionRemoteDestroyEvent;

import task.RecvTask;

/**
 * All messages with one peer were destroyed (from another device of this account or by the
 * peer): those not newer than the destroy time are deleted here.
 */
public class JidRemoteDestroyTask implements RecvTask {
    private final String targetJid;
    private final String fromResource;
    private final String destroyTime;

    public JidRemoteDestroyTask(String targetJid, String fromResource, String destroyTime) {
        this.targetJid = targetJid;
        this.fromResource = fromResource;
        this.destroyTime = destroyTime;
    }

    @Override
    public void execute() {
        int n = MessageManager.getInstance().destroyMessagesUntil(targetJid, destroyTime);
        Log.i("JidRemoteDestroyTask", "destroyed " + n + " messages with " + targetJid + " from " + fromResource);
        EventBusUtils.sendEvent(new SingleSessionRemoteDestroyEvent(targetJid));
    }
}
