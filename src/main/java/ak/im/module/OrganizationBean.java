/*
 * Describes one department by id and parent id, with display names, tree level, expanded and
 * virtual flags, and the ids of its children. mId, mParentId, mDepartment, mGroup and mCount are
 * public and can be written directly. mPriority, level, expanded and virtual have only getters, so
 * nothing in this class moves them from their defaults of null, 0 or false.
 */
package ak.im.module;

import java.util.List;

/**
 * A department of the enterprise organization.
 */
public class OrganizationBean {
    public String mId;
    public String mParentId;
    public String mDepartment;
    public String mGroup;
    public int mCount;
    private String mPriority;
    private String mDepartmentDisplayName;
    private String displayName;
    private String detailOrgName;
    private int level;
    private boolean expanded;
    private boolean virtual;
    /**
     * Stored as given, not copied: getChildIds returns the same list object, so changes made
     * through it show here, and it is null until setChildIds is called.
     */
    private List<String> childIds;

    public String getmPriority() {
        return mPriority;
    }

    public String getmDepartmentDisplayName() {
        return mDepartmentDisplayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDetailOrgName() {
        return detailOrgName;
    }

    public int getLevel() {
        return level;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public List<String> getChildIds() {
        return childIds;
    }

    public String getmId() {
        return mId;
    }

    public String getmParentId() {
        return mParentId;
    }

    public void setmDepartmentDisplayName(String name) {
        mDepartmentDisplayName = name;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public void setDetailOrgName(String name) {
        detailOrgName = name;
    }

    public void setChildIds(List<String> ids) {
        childIds = ids;
    }
}
