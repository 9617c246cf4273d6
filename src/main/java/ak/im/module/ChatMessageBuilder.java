/*
 * Holds the values gathered for one outgoing message before it is made: the peer, type, file path,
 * directory flag and timestamp, plus the name, type, AKeyID, nickname and avatar URL of a contact
 * card. Each field starts as null, false or 0 and changes only through its setter, which does no
 * checks.
 */
package ak.im.module;

/**
 * Collects the fields of a message before it is built: its time and the contact card it carries.
 */
public class ChatMessageBuilder {
    private String cardName;
    private String with;
    private String type;
    private String filePath;
    private boolean directory;
    /**
     * Stays 0 until setTimestamp is called; nothing here fills it from the clock.
     */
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

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardAKeyID() {
        return cardAKeyID;
    }

    public String getCardNickname() {
        return cardNickname;
    }

    public String getCardAvatarUrl() {
        return cardAvatarUrl;
    }

    /**
     * BroadcastTimestampMessage reads this in its constructor to set the time of its row, so the
     * timestamp must be set before that object is built, or the row gets 0.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
