package ak.im.module;

/**
 * A message of a chat.
 */
public class ChatMessage extends IMMessage {
    private com.alibaba.fastjson.JSONArray mBeAtJidsList;
    private String replyInfo;
    private NotificationBean notificationBean;
    private long mSeqNO = -1;
    private boolean pPrivacy;
    private String sessionId;
    private String msgStorage;
    private boolean hidden;
    /** The record of the call a call message tells about; null for other messages. */
    private org.pjsip.pjsua2.app.AKCallInfo callInfo;

    public org.pjsip.pjsua2.app.AKCallInfo getCallInfo() {
        return callInfo;
    }

    public void setCallInfo(org.pjsip.pjsua2.app.AKCallInfo callInfo) {
        this.callInfo = callInfo;
    }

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

    public com.alibaba.fastjson.JSONArray getmBeAtJidsList() {
        return mBeAtJidsList;
    }

    public void setmBeAtJidsList(com.alibaba.fastjson.JSONArray mBeAtJidsList) {
        this.mBeAtJidsList = mBeAtJidsList;
    }

    public String getReplyInfo() {
        return replyInfo;
    }

    public void setReplyInfo(String replyInfo) {
        this.replyInfo = replyInfo;
    }

    public NotificationBean getNotificationBean() {
        return notificationBean;
    }

    public void setNotificationBean(NotificationBean notificationBean) {
        this.notificationBean = notificationBean;
    }
}
