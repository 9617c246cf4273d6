/*
 * execute maps mucRoom to a group jid through GroupManager and deletes that group's messages up to
 * timestamp. It then posts GroupRemoteDestroyEvent with that jid and time.
 */
package rcvLanTextView;

import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.EventBusUtils;
import events.GroupRemoteDestroyEvent;

import task.RecvTask;

/**
 * The group's messages were destroyed: those not newer than the time are deleted here.
 */
public class MucDestroyReceiptTask implements RecvTask {
    private final String mucRoom;
    private final String timestamp;

    public MucDestroyReceiptTask(String mucRoom, String timestamp) {
        this.mucRoom = mucRoom;
        this.timestamp = timestamp;
    }

    @Override
    public void execute() {
        // The mapped jid, not mucRoom, names the group in both the deletion and the event.
        String room = GroupManager.getInstance().groupJid(mucRoom);
        MessageManager.getInstance().destroyMessagesUntil(room, timestamp);
        EventBusUtils.sendEvent(new GroupRemoteDestroyEvent(room, timestamp));
    }
}
