/*
 * Holds one row of the box list as plain values: a server id, a description, two friend-adding
 * flags, a status, and two ints for the row's kind and layout. The constructor sets every field at
 * once. Afterwards the status, server id, info type and layout type can be changed through
 * setters, and the friend-adding flags by writing the fields directly.
 */
package ak.im.module;

/**
 * A row of the box (server) list: a title, or a box with its state and whether friends may be added.
 */
public class ServerInfo {
    /**
     * These two flags are public and mutable, so callers read and change them directly, without
     * accessors.
     */
    public boolean allow_self_add_friend;
    public boolean allow_other_add_friend;
    private String server_id;
    private String description;
    private String status;
    /**
     * infoType and layoutType are plain ints with no checks, so their values are whatever the code
     * building the row passes in.
     */
    private int infoType;
    private int layoutType;

    /**
     * The description has no setter, so the value passed here is the one the row keeps.
     */
    public ServerInfo(String server_id, String description, boolean allow_self_add_friend,
            boolean allow_other_add_friend, String status, int infoType, int layoutType) {
        this.server_id = server_id;
        this.description = description;
        this.allow_self_add_friend = allow_self_add_friend;
        this.allow_other_add_friend = allow_other_add_friend;
        this.status = status;
        this.infoType = infoType;
        this.layoutType = layoutType;
    }

    public String getServer_id() {
        return server_id;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getInfoType() {
        return infoType;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public void setInfoType(int infoType) {
        this.infoType = infoType;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }
}
