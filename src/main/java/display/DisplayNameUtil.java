package display;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;

import android.text.TextUtils;

/**
 * The names shown for users and group members: the plain display name (remark, nickname or
 * account name), with the department added, or as a group that hides its members shows them.
 */
public final class DisplayNameUtil {
    private DisplayNameUtil() {
    }

    public static String getUserDisplayNameWithoutOrgGroup(User user) {
        return user == null ? "" : nonNull(user.getDisplayName());
    }

    /** The display name of the account named (a name or a JID); the name itself when unknown. */
    public static String getUserDisplayNameWithoutOrgGroup(String nameOrJid) {
        if (TextUtils.isEmpty(nameOrJid)) {
            return "";
        }
        String name = nameOrJid.split("@")[0];
        User user = UserManager.getInstance().getUserInfoByName(name);
        return user == null ? name : getUserDisplayNameWithoutOrgGroup(user);
    }

    public static String getGroupUserDisplayNameWithoutOrgGroup(GroupUser groupUser) {
        return groupUser == null ? "" : nonNull(groupUser.getDisplayName());
    }

    /** The nickname the member set in the group (by name or JID); the display name else. */
    public static String getGroupUserDisplayNameWithoutOrgGroup(String nameOrJid, String groupId) {
        if (TextUtils.isEmpty(nameOrJid)) {
            return "";
        }
        Group group = groupId == null ? null : GroupManager.getInstance().getGroupBySimpleName(groupId);
        String nick = group == null || group.getMemberNicknames() == null ? null
                : group.getMemberNicknames().get(nameOrJid.split("@")[0]);
        return !TextUtils.isEmpty(nick) ? nick : getUserDisplayNameWithoutOrgGroup(nameOrJid);
    }

    /** "name (department)", or the name when the department is unknown or hidden. */
    public static String getUserDisplayNameWithOrg(User user) {
        String name = getUserDisplayNameWithoutOrgGroup(user);
        if (user == null || OrgDepartmentManger.hideOrg()) {
            return name;
        }
        String org = OrgDepartmentManger.getUserSimpleOrgName(user);
        return TextUtils.isEmpty(org) ? name : name + " (" + org + ")";
    }

    public static String getGroupUserDisplayNameWithOrg(GroupUser groupUser, Group group) {
        String name = getUserDisplayNameWithGroupProhibit(groupUser, group);
        if (groupUser == null || OrgDepartmentManger.hideOrg() || isMemberInfoHidden(group)) {
            return name;
        }
        String org = OrgDepartmentManger.getGroupUserSimpleOrgName(groupUser);
        return TextUtils.isEmpty(org) ? name : name + " (" + org + ")";
    }

    /**
     * In a group that forbids looking at members, others see only the group nickname the member
     * set (the account name when there is none); owners and managers see the full name.
     */
    public static String getUserDisplayNameWithGroupProhibit(GroupUser groupUser, Group group) {
        if (groupUser == null) {
            return "";
        }
        if (isMemberInfoHidden(group)) {
            String nick = groupUser.getmNickname();
            return TextUtils.isEmpty(nick) ? nonNull(groupUser.getName()) : nick;
        }
        return getGroupUserDisplayNameWithoutOrgGroup(groupUser);
    }

    /** The name printed in a watermark. */
    public static String getWatermarkName(GroupUser groupUser) {
        return getGroupUserDisplayNameWithoutOrgGroup(groupUser);
    }

    public static String getWatermarkName(User user) {
        return getUserDisplayNameWithoutOrgGroup(user);
    }

    private static boolean isMemberInfoHidden(Group group) {
        return group != null && group.isForbiddenCheckMemInfo()
                && !group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
