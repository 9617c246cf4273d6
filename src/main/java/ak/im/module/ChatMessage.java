package ak.im.module;

/**
 * A message of a chat.
 */
public class ChatMessage extends IMMessage {
    private long mSeqNO = -1;
    private boolean pPrivacy;
    private String sessionId;
    private String msgStorage;
    private boolean hidden;

    public long getmSeqNO() {
        return mSeqNO;
    }

    public void setmSeqNO(long mSeqNO) {
        this.mSeqNO = mSeqNO;
    }

    public boolean ispPrivacy() {
        return pPrivacy;
    }

    public void setpPrivacy(boolean pPrivacy) {
        this.pPrivacy = pPrivacy;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getMsgStorage() {
        return msgStorage;
    }

    public void setMsgStorage(String msgStorage) {
        this.msgStorage = msgStorage;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
