/*
 * A mutable role of four Strings (id, name, head_shot_name, role_send_message_limit), an int
 * add_friend_mode and eight boolean flags. Each field has a getter and a setter named with the
 * field's own underscores, as in isAllow_create_group. Nothing is checked or derived. On a new
 * Role each flag reads false, each String null and add_friend_mode 0 until set, and any setter may
 * change a value later.
 */
package ak.im.module;

/**
 * A role of the enterprise and what users with it may do.
 */
public class Role {
    private String name;
    /**
     * Kept as a String, not a number; this class does not parse or bound it, so any check of the
     * limit must convert it first.
     */
    private String role_send_message_limit;
    private boolean allow_send_voice_message;
    private boolean allow_app_set_storage_day;
    /**
     * An int whose values are not defined in this class; it reads 0 until setAdd_friend_mode is
     * called.
     */
    private int add_friend_mode;
    private String id;
    private String head_shot_name;
    private boolean allow_create_group;
    private boolean allow_group_send;
    private boolean allow_delete_friend;
    private boolean allow_remote_destroy;
    private boolean allow_close_receipt;
    /**
     * This flag lacks the allow_ prefix of the others, but it is read and set in the same way,
     * through isShare_invitation_code and setShare_invitation_code.
     */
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

    public void setAllow_create_group(boolean allow_create_group) {
        this.allow_create_group = allow_create_group;
    }

    public boolean isAllow_group_send() {
        return allow_group_send;
    }

    public void setAllow_group_send(boolean allow_group_send) {
        this.allow_group_send = allow_group_send;
    }

    public boolean isAllow_delete_friend() {
        return allow_delete_friend;
    }

    public void setAllow_delete_friend(boolean allow_delete_friend) {
        this.allow_delete_friend = allow_delete_friend;
    }

    public boolean isAllow_remote_destroy() {
        return allow_remote_destroy;
    }

    public void setAllow_remote_destroy(boolean allow_remote_destroy) {
        this.allow_remote_destroy = allow_remote_destroy;
    }

    public boolean isAllow_close_receipt() {
        return allow_close_receipt;
    }

    public void setAllow_close_receipt(boolean allow_close_receipt) {
        this.allow_close_receipt = allow_close_receipt;
    }

    public boolean isShare_invitation_code() {
        return share_invitation_code;
    }

    public void setShare_invitation_code(boolean share_invitation_code) {
        this.share_invitation_code = share_invitation_code;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRole_send_message_limit() {
        return role_send_message_limit;
    }

    public void setRole_send_message_limit(String role_send_message_limit) {
        this.role_send_message_limit = role_send_message_limit;
    }

    public boolean isAllow_send_voice_message() {
        return allow_send_voice_message;
    }

    public void setAllow_send_voice_message(boolean allow_send_voice_message) {
        this.allow_send_voice_message = allow_send_voice_message;
    }

    public boolean isAllow_app_set_storage_day() {
        return allow_app_set_storage_day;
    }

    public void setAllow_app_set_storage_day(boolean allow_app_set_storage_day) {
        this.allow_app_set_storage_day = allow_app_set_storage_day;
    }

    public int getAdd_friend_mode() {
        return add_friend_mode;
    }

    public void setAdd_friend_mode(int add_friend_mode) {
        this.add_friend_mode = add_friend_mode;
    }
}
