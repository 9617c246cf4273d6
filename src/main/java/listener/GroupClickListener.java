package listener;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ProfileActivity;
import ak.im.ui.activity.UserInfoActivity;
import ak.im.utils.Log;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.im.R;

/**
 * Opens the profile of the group member whose row was clicked in a member list: one's own profile
 * for oneself, else the member's profile in the group's context. Groups that forbid checking
 * member info open nothing for members who are neither owner nor manager.
 */
public class GroupClickListener implements View.OnClickListener {
    /** The key under which the member list's rows keep their member. */
    private static final int MEMBER_TAG_KEY = -835572091;
    private final Activity activity;
    private final String groupName;

    public GroupClickListener(Activity activity, String groupName) {
        this.activity = activity;
        this.groupName = groupName;
    }

    @Override
    public void onClick(View v) {
        View nameView = v.findViewById(R.id.contact_name_txt);
        Object tag = nameView == null ? null : nameView.getTag(MEMBER_TAG_KEY);
        if (!(tag instanceof GroupUser)) {
            return;
        }
        User user = ((GroupUser) tag).getUser();
        if (user == null) {
            Log.w("GroupClickListener", "null user");
            return;
        }
        Group group = GroupManager.getInstance().getGroupBySimpleName(groupName);
        if (group != null && group.isForbiddenCheckMemInfo()
                && !group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
            Log.w("GroupClickListener", "checking member info is forbidden in " + groupName);
            return;
        }
        Intent intent = new Intent();
        if (UserManager.getInstance().isUserMebyJID(user.getJID())) {
            intent.setClass(activity, ProfileActivity.class);
        } else {
            intent.putExtra("aim_user", user.getJID());
            intent.putExtra("group_mode", 1);
            intent.putExtra("group_name_key", group != null ? group.getSimpleName() : groupName);
            intent.setClass(activity, UserInfoActivity.class);
        }
        activity.startActivity(intent);
    }
}
