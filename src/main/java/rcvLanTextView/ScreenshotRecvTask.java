package rcvLanTextView;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.module.User;
import ak.im.utils.ResourceUtils;
import app.im.ContextBroadcaster;

import org.jivesoftware.smack.packet.Message;

import task.RecvTask;

/**
 * The peer took a screenshot of the chat: makes the tips line that tells the user so and hands
 * it to the consumer.
 */
public class ScreenshotRecvTask implements RecvTask {
    private final Message message;
    private final MessageConsumer consumer;

    public ScreenshotRecvTask(Message message, MessageConsumer consumer) {
        this.message = message;
        this.consumer = consumer;
    }

    @Override
    public void execute() {
        ChatMessage m = MessageManager.getInstance().readSingleMessage(message);
        User peer = UserManager.getInstance().getUserInfoByJid(m.getWith());
        String name = peer == null ? m.getWith().split("@")[0] : peer.getDisplayName();
        m.setType("tips");
        m.setReadStatus("read");
        m.setContent(ResourceUtils.getString(ContextBroadcaster.getResource(), app.im.R.string.sdk_peer_took_screenshot, name));
        consumer.consume(m);
    }
}
