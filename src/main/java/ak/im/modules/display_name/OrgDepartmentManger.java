package ak.im.modules.display_name;

import ak.im.module.GroupUser;
import ak.im.module.OrgDepBean;
import ak.im.module.OrgNode;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.UserManager;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The organisation names shown beside users: the department of the synced organisation tree
 * that a user is listed in, as a short or a detailed name.
 */
public final class OrgDepartmentManger {
    private OrgDepartmentManger() {
    }

    /** Organisation names are hidden when the account has no organisation tree. */
    public static boolean hideOrg() {
        return EnterpriseManager.getInstance().getOrganizationSize() == 0;
    }

    /** The name of the user's department, or "" when the user is listed in none. */
    public static String getUserSimpleOrgName(User user) {
        OrganizationBean dep = departmentOf(user);
        return dep == null || dep.getDisplayName() == null ? "" : dep.getDisplayName();
    }

    public static String getGroupUserSimpleOrgName(GroupUser groupUser) {
        return groupUser == null ? "" : getUserSimpleOrgName(groupUser.getUser());
    }

    /** The full name of the user's department, or "". */
    public static String getDetailOrgNameWithGroupDuty(User user) {
        OrganizationBean dep = departmentOf(user);
        return dep == null || dep.getDetailOrgName() == null ? "" : dep.getDetailOrgName();
    }

    /** The department node whose group holds the user's name. */
    private static OrganizationBean departmentOf(User user) {
        if (user == null || TextUtils.isEmpty(user.getName())) {
            return null;
        }
        for (OrgNode node : UserManager.getInstance().getAllOrgList()) {
            if (node.mObj instanceof OrganizationBean) {
                OrganizationBean bean = (OrganizationBean) node.mObj;
                if (bean.mGroup != null && bean.mGroup.equals(user.getName())) {
                    return bean;
                }
            }
        }
        return null;
    }

    /** The user's departments that the synced organisation knows, in the user's order; empty when none. */
    public static List<OrgDepBean> getNewGroupData(User user) {
        List<OrgDepBean> known = new ArrayList<>();
        if (user == null) {
            return known;
        }
        for (OrgDepBean dep : user.getNewGroup()) {
            if (EnterpriseManager.getInstance().getOrganizationById(String.valueOf(dep.getId())) != null) {
                known.add(dep);
            }
        }
        return known;
    }
}
