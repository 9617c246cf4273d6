package ak.im.module;

import org.jivesoftware.smack.packet.Message;

/**
 * The receipt sent back for a message received from another device of the same account.
 */
public class ReceiveReceiptMessage {
    private Message message;
    private String messageType;
    private String messageID;
    private String timestamp;
    private long mSeqNO;

    public ReceiveReceiptMessage(Message message) {
        this.message = message;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setmSeqNO(long mSeqNO) {
        this.mSeqNO = mSeqNO;
    }
}
