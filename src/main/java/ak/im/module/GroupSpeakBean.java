/*
 * Holds one message said in a group as three strings: the group name, the message's unique id and
 * its time. The constructor sets all three, each has a setter, and nothing here parses or checks
 * them.
 */
package ak.im.module;

/**
 * One message said in a group, counted against the group's speak limit.
 */
public class GroupSpeakBean {
    private String groupName;
    private String uniqueId;
    private String time;

    /**
     * Takes every value as given; null is accepted for any of them.
     */
    public GroupSpeakBean(String groupName, String uniqueId, String time) {
        this.groupName = groupName;
        this.uniqueId = uniqueId;
        this.time = time;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
