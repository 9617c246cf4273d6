package ak.im.module;

import java.util.HashSet;

/**
 * A folder of sessions: the session types and sessions it includes or excludes.
 */
public class UserFolderItem {
    private String folderID;
    private int folderType;
    private String name;
    private HashSet<Integer> includedTypes;
    private HashSet<Integer> excludedTypes;
    private HashSet<String> addIncludedSession;
    private HashSet<String> addExcludedSession;
    private HashSet<String> addPinnedSession;

    public UserFolderItem() {
    }

    public UserFolderItem(String name) {
        this.name = name;
    }

    public String getFolderID() {
        return folderID;
    }

    public void setFolderID(String folderID) {
        this.folderID = folderID;
    }

    public int getFolderType() {
        return folderType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HashSet<Integer> getIncludedTypes() {
        return includedTypes;
    }

    public void setIncludedTypes(HashSet<Integer> includedTypes) {
        this.includedTypes = includedTypes;
    }

    public HashSet<Integer> getExcludedTypes() {
        return excludedTypes;
    }

    public void setExcludedTypes(HashSet<Integer> excludedTypes) {
        this.excludedTypes = excludedTypes;
    }

    public HashSet<String> getAddIncludedSession() {
        return addIncludedSession;
    }

    public void setAddIncludedSession(HashSet<String> addIncludedSession) {
        this.addIncludedSession = addIncludedSession;
    }

    public HashSet<String> getAddExcludedSession() {
        return addExcludedSession;
    }

    public void setAddExcludedSession(HashSet<String> addExcludedSession) {
        this.addExcludedSession = addExcludedSession;
    }

    public HashSet<String> getAddPinnedSession() {
        return addPinnedSession;
    }

    /** The name shown for the folder. */
    public String getShowName() {
        return name;
    }

    /** The folder of all chats, which the account always has and which cannot be edited. */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    public boolean isMain() {
        return folderType == 1;
    }

    /** Whether the chat being sorted belongs to this folder (a mark of the management page). */
    private transient boolean belong;

    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    public boolean isBelong() {
        return belong;
    }

    @com.alibaba.fastjson.annotation.JSONField(deserialize = false)
    public void setBelong(boolean belong) {
        this.belong = belong;
    }

    /** The folder's place in the folder list, lowest first. */
    private int order;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
