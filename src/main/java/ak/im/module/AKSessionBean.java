package ak.im.module;

/**
 * A chat session: its id, peer, unread count and message sequence range.
 */
public class AKSessionBean {
    private String sessionId;
    private String with;
    private String chatType;
    private int unread;
    private long lastMessageSeqNo;
    private long firstMessageSeqNo;
    private long premierTime;
    private boolean readStatus;
    private FeedbackSession feedbackSession;

    public String getSessionId() {
        return sessionId;
    }

    public String getWith() {
        return with;
    }

    public String getChatType() {
        return chatType;
    }

    public int getUnread() {
        return unread;
    }

    public long getLastMessageSeqNo() {
        return lastMessageSeqNo;
    }

    public long getFirstMessageSeqNo() {
        return firstMessageSeqNo;
    }

    public long getPremierTime() {
        return premierTime;
    }

    public boolean isReadStatus() {
        return readStatus;
    }

    public FeedbackSession getFeedbackSession() {
        return feedbackSession;
    }
}
