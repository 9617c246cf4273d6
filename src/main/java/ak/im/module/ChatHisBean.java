package ak.im.module;

/**
 * One row of the recent chats: the peer and the chat type.
 */
public class ChatHisBean {
    private String with;
    private String chatType;

    public String getWith() {
        return with;
    }

    public String getChatType() {
        return chatType;
    }
}
