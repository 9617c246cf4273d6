/*
 * Holds one chat session's state as a mutable bean with a getter and setter for each field and no
 * other logic. It carries the session id and peer, the unread count, the sequence-number range of
 * the session's messages and how far they were read, a summary of the last message, the pin time
 * and the translate settings. No setter checks its input, so any relation between these values is
 * kept by whoever fills the bean.
 */
package ak.im.module;

/**
 * A chat session: its id, peer, unread count and message sequence range.
 */
public class AKSessionBean {
    /**
     * Every field starts at its Java default: null for strings and objects, 0 for numbers, and
     * false for readStatus.
     */
    private String sessionId;
    private String with;
    private String chatType;
    /**
     * Stored as given; nothing here keeps it at or above zero or derives it from readSeqNo and
     * lastMessageSeqNo.
     */
    private int unread;
    /**
     * Together with firstMessageSeqNo this bounds the session's messages, but the setters accept
     * any order; for example, first 10 and last 5 are stored as they are.
     */
    private long lastMessageSeqNo;
    private long firstMessageSeqNo;
    private long premierTime;
    private boolean readStatus;
    /**
     * Stays null unless a caller sets it, because no default object is made.
     */
    private FeedbackSession feedbackSession;
    private long readSeqNo;
    /**
     * The four last-message fields are set one at a time, so a half-updated bean can pair one
     * message's id with another message's content, type or time.
     */
    private String lastMessageUniqueId;
    private String lastMessageContent;
    private String lastMessageType;
    private long lastMessageTime;
    private long topTime;
    /**
     * Kept as a raw string that is neither parsed nor checked here, so malformed JSON only fails
     * where it is read.
     */
    private String translateConfig;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** The peer: a user, group, bot or channel JID. */
    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public long getLastMessageSeqNo() {
        return lastMessageSeqNo;
    }

    public void setLastMessageSeqNo(long lastMessageSeqNo) {
        this.lastMessageSeqNo = lastMessageSeqNo;
    }

    public long getFirstMessageSeqNo() {
        return firstMessageSeqNo;
    }

    public void setFirstMessageSeqNo(long firstMessageSeqNo) {
        this.firstMessageSeqNo = firstMessageSeqNo;
    }

    /** Messages older than this were cleared. */
    public long getPremierTime() {
        return premierTime;
    }

    public void setPremierTime(long premierTime) {
        this.premierTime = premierTime;
    }

    /** True for a read-only session. */
    public boolean isReadStatus() {
        return readStatus;
    }

    public void setReadStatus(boolean readStatus) {
        this.readStatus = readStatus;
    }

    public FeedbackSession getFeedbackSession() {
        return feedbackSession;
    }

    public void setFeedbackSession(FeedbackSession feedbackSession) {
        this.feedbackSession = feedbackSession;
    }

    /** The last sequence number this account has read. */
    public long getReadSeqNo() {
        return readSeqNo;
    }

    public void setReadSeqNo(long readSeqNo) {
        this.readSeqNo = readSeqNo;
    }

    public String getLastMessageUniqueId() {
        return lastMessageUniqueId;
    }

    public void setLastMessageUniqueId(String lastMessageUniqueId) {
        this.lastMessageUniqueId = lastMessageUniqueId;
    }

    public String getLastMessageContent() {
        return lastMessageContent;
    }

    public void setLastMessageContent(String lastMessageContent) {
        this.lastMessageContent = lastMessageContent;
    }

    public String getLastMessageType() {
        return lastMessageType;
    }

    public void setLastMessageType(String lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    /** When the session was pinned; 0 when not. */
    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    /** The session's translate settings, as JSON. */
    public String getTranslateConfig() {
        return translateConfig;
    }

    public void setTranslateConfig(String translateConfig) {
        this.translateConfig = translateConfig;
    }

}
