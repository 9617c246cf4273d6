package ak.im.module;

/**
 * Collects the fields of a message before it is built: its time and the contact card it carries.
 */
public class ChatMessageBuilder {
    private long timestamp;
    private String cardType;
    private String cardAKeyID;
    private String cardNickname;
    private String cardAvatarUrl;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCardAKeyID(String cardAKeyID) {
        this.cardAKeyID = cardAKeyID;
    }

    public void setCardNickname(String cardNickname) {
        this.cardNickname = cardNickname;
    }

    public void setCardAvatarUrl(String cardAvatarUrl) {
        this.cardAvatarUrl = cardAvatarUrl;
    }
}
