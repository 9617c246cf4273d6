/*
 * Wraps a Smack Message. The constructor stores only the message, so type, id and timestamp stay
 * null and mSeqNO stays 0 until their setters are called. Each value has its own getter, and the
 * message itself can be replaced later.
 */
package ak.im.module;

import org.jivesoftware.smack.packet.Message;

/**
 * The receipt sent back for a message received from another device of the same account.
 */
public class ReceiveReceiptMessage {
    private Message message;
    private String messageType;
    private String messageID;
    /**
     * The timestamp is kept as text, while the sequence number is a long, so only mSeqNO can be
     * compared numerically without parsing.
     */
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

    public String getMessageID() {
        return messageID;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public long getmSeqNO() {
        return mSeqNO;
    }

    public org.jivesoftware.smack.packet.Message getMessage() {
        return message;
    }

    /**
     * Replaces only the wrapped message; the type, id, timestamp and sequence number set earlier
     * are left as they were.
     */
    public void setMessage(org.jivesoftware.smack.packet.Message message) {
        this.message = message;
    }
}
