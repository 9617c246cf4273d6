package ak.im.module;

/**
 * The translation setting of a chat.
 */
public class TranslateConfigData {
    private String with;
    private boolean openSent;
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
}
