package rcvLanTextView;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.Log;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;

import task.RecvTask;

/**
 * Reads a one-to-one message that carries a file (an image, audio, video or file) and hands it
 * to the consumer, once: a message already stored is skipped.
 */
public class AttachmentRecvTask implements RecvTask {
    private final Context context;
    private final Message message;
    private final MessageConsumer consumer;

    public AttachmentRecvTask(Context context, Message message, MessageConsumer consumer) {
        this.context = context;
        this.message = message;
        this.consumer = consumer;
    }

    @Override
    public void execute() {
        ChatMessage m = MessageManager.getInstance().readSingleMessage(message);
        if (MessageManager.getInstance().getMessageNumberByUniqueId(m.getUniqueId()) > 0) {
            Log.w("AttachmentRecvTask", "attachment message already stored:" + m.getUniqueId());
            return;
        }
        if (m.getAttachment() == null) {
            Log.w("AttachmentRecvTask", "message without attachment:" + m.getUniqueId());
        } else {
            m.getAttachment().setFileStatus("not_download");
        }
        consumer.consume(m);
    }
}
