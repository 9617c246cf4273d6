/*
 * Describes the changes to one session folder as sent to the server. It holds the folder id and
 * name, sets of chat types to include or exclude, and four sets of session ids. All fields start
 * null until set. Each setter stores the caller's set itself rather than a copy, so later changes
 * the caller makes to that set show up here.
 */
package ak.im.module;

import java.util.HashSet;

/**
 * The changes to a folder of sessions that are sent to the server.
 */
public class TempUserFolderItem {
    private String folderID;
    private String name;
    /**
     * The type sets are HashSets, so a type given twice is kept once and no order is kept.
     */
    private HashSet<Integer> includedTypes;
    private HashSet<Integer> excludedTypes;
    /**
     * Session ids are split four ways: added to or removed from the included list, and added to or
     * removed from the excluded list.
     */
    private HashSet<String> addIncludedSession;
    private HashSet<String> addExcludedSession;
    private HashSet<String> delIncludedSession;
    private HashSet<String> delExcludedSession;

    public String getFolderID() {
        return folderID;
    }

    public void setFolderID(String folderID) {
        this.folderID = folderID;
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

    /**
     * The given set is stored as is, not copied, and it may be null.
     */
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

    public HashSet<String> getDelIncludedSession() {
        return delIncludedSession;
    }

    public void setDelIncludedSession(HashSet<String> delIncludedSession) {
        this.delIncludedSession = delIncludedSession;
    }

    public HashSet<String> getDelExcludedSession() {
        return delExcludedSession;
    }

    public void setDelExcludedSession(HashSet<String> delExcludedSession) {
        this.delExcludedSession = delExcludedSession;
    }
}
