package ak.im.module;

/**
 * A role of the enterprise and what users with it may do.
 */
public class Role {
    private String id;
    private String head_shot_name;
    private boolean allow_create_group;
    private boolean allow_group_send;
    private boolean allow_delete_friend;
    private boolean allow_remote_destroy;
    private boolean allow_close_receipt;
    private boolean share_invitation_code;

    public String getId() {
        return id;
    }

    public String getHead_shot_name() {
        return head_shot_name;
    }

    public void setHead_shot_name(String head_shot_name) {
        this.head_shot_name = head_shot_name;
    }

    public boolean isAllow_create_group() {
        return allow_create_group;
    }

    public boolean isAllow_group_send() {
        return allow_group_send;
    }

    public boolean isAllow_delete_friend() {
        return allow_delete_friend;
    }

    public boolean isAllow_remote_destroy() {
        return allow_remote_destroy;
    }

    public boolean isAllow_close_receipt() {
        return allow_close_receipt;
    }

    public boolean isShare_invitation_code() {
        return share_invitation_code;
    }
}
