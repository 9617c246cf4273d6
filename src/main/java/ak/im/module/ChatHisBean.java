package ak.im.module;

/**
 * One row of the recent chats: the peer and the chat type.
 */
public class ChatHisBean {
    private String sessionId;
    private int unreadCount;
    private long lastMessageTime;
    private String with;
    private String chatType;

    public String getWith() {
        return with;
    }

    public String getChatType() {
        return chatType;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    /** The session id, under the name that the session_data JSON carries it by. */
    public String getSession_id() {
        return sessionId;
    }
}
