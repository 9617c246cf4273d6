package app.im.modules.dlp;

/**
 * Data-loss-prevention limits of a chat.
 */
public class DLPInfo {

    /** Names of the users who may open the file; null when anyone may. */
    private java.util.List<String> accessUserNameList;

    public java.util.List<String> getAccessUserNameList() {
        return accessUserNameList;
    }

    public void setAccessUserNameList(java.util.List<String> accessUserNameList) {
        this.accessUserNameList = accessUserNameList;
    }
}
