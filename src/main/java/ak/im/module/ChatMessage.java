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
    /** True for a message sent as part of a forward of several messages at once. */
    private boolean newTransform;
    /** The text as written, when the content was replaced by its translation. */
    private String original_content;
    /** 0 while the translation of the content is the one being sent. */
    private int translateStatus;

    public boolean isNewTransform() {
        return newTransform;
    }

    public void setNewTransform(boolean newTransform) {
        this.newTransform = newTransform;
    }

    public String getOriginal_content() {
        return original_content;
    }

    public void setOriginal_content(String original_content) {
        this.original_content = original_content;
    }

    public int getTranslateStatus() {
        return translateStatus;
    }

    public void setTranslateStatus(int translateStatus) {
        this.translateStatus = translateStatus;
    }
}
