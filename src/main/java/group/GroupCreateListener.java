package group;

import ak.im.module.ChatMessage;
import ak.im.module.Group;

/**
 * Told how creating a group ended.
 */
public interface GroupCreateListener {
    /** The group was made and a hint message about it was stored. */
    void onSuccess(Group group, ChatMessage message);

    void onSuccess(Group group);

    void onFailed();
}
