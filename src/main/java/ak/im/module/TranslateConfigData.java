/*
 * Stores one chat's translation setting, keyed by the chat partner and the chat type. It holds two
 * flags and the source and target language keys. Every field is set separately through its own
 * setter.
 */
package ak.im.module;

/**
 * The translation setting of a chat.
 */
public class TranslateConfigData {
    private int chatType;
    private String with;
    private boolean openSent;
    /**
     * hadSetLan starts false. Nothing here ties it to sourceLan or translateToLan, so callers must
     * keep the flag and the two languages in step.
     */
    private boolean hadSetLan;
    private String sourceLan;
    private String translateToLan;

    public String getWith() {
        return with;
    }

    public boolean getOpenSent() {
        return openSent;
    }

    public boolean getHadSetLan() {
        return hadSetLan;
    }

    public String getSourceLan() {
        return sourceLan;
    }

    public String getTranslateToLan() {
        return translateToLan;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setOpenSent(boolean openSent) {
        this.openSent = openSent;
    }

    public void setHadSetLan(boolean hadSetLan) {
        this.hadSetLan = hadSetLan;
    }

    public void setTranslateToLan(String translateToLan) {
        this.translateToLan = translateToLan;
    }

    public void setSourceLan(String sourceLan) {
        this.sourceLan = sourceLan;
    }
}
