package ak.im.module;

/**
 * A feedback conversation and the user who started it.
 */
public class FeedbackSession {
    private String sessionId;
    private String akeyId;
    private String nickName;
    private String phone;
    private String photo_original_key;
    private boolean is_auto_reply;
    private String content;

    public String getSessionId() {
        return sessionId;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoto_original_key() {
        return photo_original_key;
    }

    public boolean isIs_auto_reply() {
        return is_auto_reply;
    }

    public String getContent() {
        return content;
    }
}
