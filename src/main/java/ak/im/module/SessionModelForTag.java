/*
 * Holds one entry offered while a session folder is edited. The constructor fixes the entry's
 * identity and display data, and only the checked state and the title flag change afterwards.
 */
package ak.im.module;

/**
 * A session, or a session type, offered when a folder of sessions is edited.
 */
public class SessionModelForTag {
    private String sessionId;
    /**
     * chatType and with are stored by the constructor but have no getters in this class.
     */
    private String chatType;
    private String with;
    private String name;
    private int defaultId;
    private String url;
    /**
     * check starts false, so a new entry stays unchecked until setCheck(true) is called.
     */
    private boolean check;
    /**
     * showTitle defaults to 0, and nothing here limits its values.
     */
    private int showTitle;

    public SessionModelForTag(String sessionId, String chatType, String with, String name,
            int defaultId, String url) {
        this.sessionId = sessionId;
        this.chatType = chatType;
        this.with = with;
        this.name = name;
        this.defaultId = defaultId;
        this.url = url;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getName() {
        return name;
    }

    public int getDefaultId() {
        return defaultId;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public int getShowTitle() {
        return showTitle;
    }

    public void setShowTitle(int showTitle) {
        this.showTitle = showTitle;
    }
}
