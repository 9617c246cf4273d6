package listener;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.ui.activity.IBaseActivity;

import android.view.View;

/**
 * Long press on a member tile of a group's grid: asks whether to put the member on this
 * account's special-attention list of the group, or to take them off it.
 */
public class GroupMemberClickHandler implements View.OnLongClickListener {
    /** The tag key under which a tile's avatar carries its member. */
    public static final int MEMBER_TAG_KEY = -835572091;

    private final IBaseActivity activity;
    private final Group group;

    public GroupMemberClickHandler(IBaseActivity activity, Group group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public boolean onLongClick(View tile) {
        View avatar = tile.findViewById(app.im.R.id.group_element_avatar_img);
        Object tag = avatar == null ? null : avatar.getTag(MEMBER_TAG_KEY);
        if (!(tag instanceof GroupUser) || group == null) return false;
        String name = ((GroupUser) tag).getName();
        if (name == null || name.isEmpty() || name.equals(AppConfigManager.getInstance().getUsername())) return false;
        boolean watched = group.isMemberInAttentionList(name);
        String who = ((GroupUser) tag).getDisplayName();
        String question = activity.getContext().getString(watched ? app.im.R.string.groups_cancel_attention_q
                : app.im.R.string.groups_add_attention_q, who);
        activity.showAlertDialog(question, v -> {
            if (watched) {
                GroupManager.getInstance().cancelGroupMemebrIntoSpecialAttentionList(group, name, "group_info");
            } else {
                GroupManager.getInstance().addGroupMemebrIntoSpecialAttentionList(group, name, "group_info");
            }
        });
        return true;
    }
}
