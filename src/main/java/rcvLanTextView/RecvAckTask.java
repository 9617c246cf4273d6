package rcvLanTextView;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;

import task.RecvTask;

/**
 * Tells the sender that the message arrived: a receipt whose body is the message's unique id,
 * marked as received while online (or from the offline store).
 */
public class RecvAckTask implements RecvTask {
    private final ChatMessage message;
    private final boolean online;

    public RecvAckTask(ChatMessage message, Boolean online) {
        this.message = message;
        this.online = online != null && online;
    }

    @Override
    public void execute() {
        if (message == null || message.getFrom() == null) return;
        MessageManager.sendReceipt(message.getFrom(), message.getUniqueId(), online ? "online" : "offline", message.getChatType());
    }
}
