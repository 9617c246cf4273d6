/*
 * Expandable-list adapter whose group rows are drawn according to mode. In mode 3 the items mix
 * User and OrganizationBean entries: users become contact rows, and organizations become
 * department rows indented by level with an expand arrow. Modes 0 and 1 treat every item as a
 * Group and draw chat-group rows with avatar and optional member count. Any other mode logs a
 * warning and returns the convertView as given. Children are looked up in childrenMap by
 * organization id, but only in modes other than 0, 1 and 3. Every drawn row gets the one click
 * listener set through setOnClickListener.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.Group;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.DensityUtil;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;

public class SecondLevelOrgAdapter extends BaseExpandableListAdapter {


    /**
     * Selects how items are read and drawn; the branches test 0, 1 and 3.
     */
    int mode;
    /**
     * When true, user rows show the full display name; otherwise the name without organization and
     * group parts.
     */
    boolean useDisplayName;
    List items;
    private Context context;
    private String tag = "SecondLevelOrgAdapter";
    private LayoutInflater inflater;
    /**
     * Keyed by OrganizationBean.mId. An ArrayList value holds that organization's children, and
     * any other value is treated as child type 0.
     */
    private ConcurrentHashMap childrenMap;
    private int itemWidth;
    private View.OnClickListener clickListener;

    public SecondLevelOrgAdapter(Context c, List<Object> items, int mode, ConcurrentHashMap<String, Object> childrenMap, boolean useDisplayName) {
        this.items = items;
        this.mode = mode;
        this.childrenMap = childrenMap;
        this.context = c;
        this.inflater = LayoutInflater.from(c);
        this.useDisplayName = useDisplayName;
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        itemWidth = wm.getDefaultDisplay().getWidth();
    }

    /**
     * Users and groups give child type 0. An organization gives 1 only when its childrenMap entry
     * is an ArrayList, and 0 otherwise. Any other item type falls through to the superclass.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        Object o = items.get(groupPosition);
        if (o instanceof User) {
            return 0;
        } else if (o instanceof Group) {
            return 0;
        } else if (o instanceof OrganizationBean) {
            OrganizationBean organizationBean = (OrganizationBean) o;
            Object value = childrenMap.get(organizationBean.mId);
            if (value instanceof ArrayList) {
                return 1;
            } else {
                return 0;
            }
        }
        return super.getChildType(groupPosition, childPosition);
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The group item is cast to OrganizationBean, so this is only valid for organization
        // groups. When no entry exists, it logs a warning and returns a boxed 0 instead of a
        // child.
        OrganizationBean groupBean = (OrganizationBean) items.get(groupPosition);
        Object v = childrenMap.get(groupBean.mId);
        if (v != null) {
            ArrayList list = (ArrayList) v;
            return list.get(childPosition);
        } else {
            Log.w(tag, "error state,pls check it");
        }
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are plain positions within their group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The empty branch sends modes 0, 1 and 3 straight to the final return 0, so in those
        // modes no group reports children. In other modes a User group has none, and an
        // organization counts its list in childrenMap, or logs and returns 0 when the entry is
        // missing.
        if (mode == 1 || mode == 0 || mode == 3) {
        } else {
            Object o = items.get(groupPosition);
            if (o instanceof User) {
                return 0;
            }
            OrganizationBean groupBean = (OrganizationBean) items.get(groupPosition);
            Object v = childrenMap.get(groupBean.mId);
            if (v != null) {
                ArrayList list = (ArrayList) v;
                return list.size();
            } else {
                Log.w(tag, "error data,in child count,pls check it");
            }
        }
        return 0;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Users are type 0 and everything else is type 1. This keeps recycled views apart, which
        // the mode 3 tag casts below depend on.
        return items.get(groupPosition) instanceof User ? 0 : 1;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public ContactSection getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        OrgArchRootAdapter.ChildHolder childHolder;
        OrgViewHolder holder;
        if (mode == 3) {
            Object o = items.get(groupPosition);
            if (convertView == null) {
                if (!(o instanceof User)) {
                    // Non-user items in mode 3 are OrganizationBean rows built from the department
                    // layout.
                    convertView = inflater.inflate(R.layout.select_org_item, null);
                    holder = new OrgViewHolder();
                    holder.nameView = convertView.findViewById(R.id.name);
                    holder.countView = convertView.findViewById(R.id.count);
                    convertView.setTag(holder);
                    childHolder = null;
                } else {
                    convertView = inflater.inflate(R.layout.contact_expand_item, null);
                    childHolder = new OrgArchRootAdapter.ChildHolder();
                    childHolder.nameView = convertView
                            .findViewById(R.id.contact_name_txt);
                    childHolder.dividerView = convertView
                            .findViewById(R.id.alphabetic_divide_img);
                    childHolder.remarkView = convertView
                            .findViewById(R.id.contact_remark_txt);
                    childHolder.headIcon = convertView
                            .findViewById(R.id.contact_head_img);
                    childHolder.securityIcon = convertView
                            .findViewById(R.id.security_img);
                    childHolder.memberCountView = convertView
                            .findViewById(R.id.group_user_number);
                    childHolder.memberCountView = convertView
                            .findViewById(R.id.group_user_number);
                    childHolder.onlineStatusView = convertView
                            .findViewById(R.id.txt_user_online_status);
                    convertView.setTag(childHolder);
                    holder = null;
                }
            } else if (!(o instanceof User)) {
                holder = (OrgViewHolder) convertView.getTag();
                childHolder = null;
            } else {
                childHolder = (OrgArchRootAdapter.ChildHolder) convertView.getTag();
                holder = null;
            }
            if (o instanceof User) {
                User userItem = (User) o;
                String strFriend;
                // Appends the friend flag string when the user's name is in the contact map, and
                // nothing otherwise.
                boolean isF = UserManager.getInstance().contactersContainsKey(userItem.getName());
                if (isF) {
                    strFriend = ResourceUtils.getString(context, R.string.friend_flag);
                } else {
                    strFriend = "";
                }
                if (useDisplayName) {
                    childHolder.nameView.setText(userItem.getDisplayName() + strFriend);
                } else {
                    childHolder.nameView.setText(userItem.getDisplayNameWithoutOrgAndGroup() + strFriend);
                }
                // The item is kept on the name view, so handlers can read the user back from the
                // row.
                childHolder.nameView.setTag(userItem);
                GlideImageManager.getInstance().displayUserAvatar(userItem, childHolder.headIcon);
                childHolder.securityIcon.setVisibility(View.GONE);
                // A null or blank group text hides the remark line.
                if (userItem.getmGroup() == null || userItem.getmGroup().trim().length() == 0) {
                    childHolder.remarkView.setVisibility(View.GONE);
                } else {
                    childHolder.remarkView.setText(userItem.getmGroup());
                    childHolder.remarkView.setVisibility(View.VISIBLE);
                }
                convertView.setOnClickListener(clickListener);
                childHolder.memberCountView.setVisibility(View.GONE);
                Pair<Integer, String> userPair = UserManager.getInstance().getUserLastSeenStatus(userItem);
                // Same rule as the tree adapter: a positive status shows the label, green for 1
                // and gray for other positive values; otherwise the label is hidden.
                if (userPair.getFirst() != null && userPair.getFirst() > 0) {
                    childHolder.onlineStatusView.setVisibility(View.VISIBLE);
                    childHolder.onlineStatusView.setTextColor(ContextCompat.getColor(context, userPair.getFirst() == 1 ? R.color.main_green : R.color.bonchat_txt_gray));
                    childHolder.onlineStatusView.setText(userPair.getSecond());
                } else {
                    childHolder.onlineStatusView.setVisibility(View.GONE);
                }
            } else {
                OrganizationBean organizationItem = (OrganizationBean) o;
                String orgItemName;
                // An organization with no department name shows the "unset" string resource
                // instead of an empty label.
                if (!TextUtils.isEmpty(organizationItem.mDepartment)) {
                    orgItemName = organizationItem.mDepartment;
                } else {
                    orgItemName = ResourceUtils.getString(context, R.string.org_un_set);
                }
                holder.nameView.setText(orgItemName);
                holder.countView.setText(String.valueOf(organizationItem.mCount));
                Drawable rightDrawable;
                // The arrow follows the OrganizationBean's own expanded flag, not the isExpanded
                // argument, so the caller must keep that flag current.
                if (organizationItem.isExpanded()) {
                    rightDrawable = context.getResources().getDrawable(R.drawable.arrow_down, null);
                } else {
                    rightDrawable = context.getResources().getDrawable(R.drawable.arrow_right, null);
                }
                // Bounds are required, or setCompoundDrawables draws nothing.
                rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                holder.countView.setCompoundDrawables(null, null, rightDrawable, null);
                // Indents by 27dp per level, converted before multiplying. Example: level 2 gives
                // twice dip2px(27) pixels of left padding; level 0 gives none.
                convertView.setPadding(DensityUtil.dip2px(27) * organizationItem.getLevel(), 0, 0, 0);
                holder.nameView.setTag(organizationItem);
                convertView.setOnClickListener(clickListener);
            }
        } else if (mode == 0 || mode == 1) {
            // In modes 0 and 1 every item must be a Group; any other type throws
            // ClassCastException here.
            Group group = (Group) items.get(groupPosition);
            GroupViewHolder groupViewHolder;
            if (convertView == null) {
                ViewGroup.LayoutParams lp;
                convertView = inflater.inflate(R.layout.contact_expand_item, null);
                groupViewHolder = new GroupViewHolder();
                convertView.setTag(groupViewHolder);
                groupViewHolder.nameView = convertView
                        .findViewById(R.id.contact_name_txt);
                groupViewHolder.remarkView = convertView
                        .findViewById(R.id.contact_remark_txt);
                groupViewHolder.headIcon = convertView
                        .findViewById(R.id.contact_head_img);
                groupViewHolder.securityIcon = convertView
                        .findViewById(R.id.security_img);
                groupViewHolder.memberCountView = convertView
                        .findViewById(R.id.group_user_number);
                //根部局的设置
                groupViewHolder.rootLayout = convertView.findViewById(R.id.root);
                lp = groupViewHolder.rootLayout.getLayoutParams();
                // Row root is stretched to the screen width captured in the constructor.
                lp.width = itemWidth;
                groupViewHolder.rootLayout.setLayoutParams(lp);
                //end 根部局
            } else {
                groupViewHolder = (GroupViewHolder) convertView
                        .getTag();
            }
            groupViewHolder.nameView.setText(group.getNickName());
            if (group.isSecurity()) {

            } else {

            }
            // The security icon is hidden whatever isSecurity returns.
            groupViewHolder.securityIcon.setVisibility(View.INVISIBLE);
            groupViewHolder.nameView.setTag(group);
            groupViewHolder.remarkView.setVisibility(View.GONE);

            // The member count is shown only when app config allows it, as the real member count
            // followed by a unit string.
            if (!AppConfigManager.getInstance().isPublicDisplayMucroomCount()) {
                groupViewHolder.memberCountView.setVisibility(View.GONE);
            } else {
                groupViewHolder.memberCountView.setText(group.getRealGroupMemberCount() + ResourceUtils.getString(context, R.string.x_p));
                groupViewHolder.memberCountView.setVisibility(View.VISIBLE);
            }
            convertView.setOnClickListener(clickListener);
            // Keeping the group on the holder lets notifyGroupAvatarChanged find the visible row
            // by group name.
            groupViewHolder.group = group;
            GlideImageManager.getInstance().displayGroupAvatar(group, groupViewHolder.headIcon);
        } else {
            Log.w(tag, "should not be here");
        }


        return convertView;
    }

    /**
     * Scans only the rows currently attached to the list widget, reloads the avatar of the first
     * group row whose name equals g's, then stops. Rows that are off screen pick up the avatar
     * when they are next bound. A null group or a null name logs a warning and returns.
     */
    public void notifyGroupAvatarChanged(Group g, ExpandableListWidget elv) {
        if (g == null || g.getName() == null) {
            Log.w(tag, "g is null or name is null:" + g);
            return;
        }
        int count = elv.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = elv.getChildAt(i);
            Object o = v.getTag();
            if (o instanceof GroupViewHolder) {
                GroupViewHolder gvh = (GroupViewHolder) o;
                if (gvh.group.getName().equals(g.getName())) {
                    GlideImageManager.getInstance().displayGroupAvatar(g, gvh.headIcon);
                    break;
                }

            }

        }
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, reported to the list as stable.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
    }

    /**
     * Applied when rows are next bound; rows already drawn keep their old listener until rebound.
     */
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;

    }

    /**
     * Holds the views of a chat-group row and the Group it shows.
     */
    public static class GroupViewHolder {
        TextView nameView;
        TextView remarkView;
        ImageView headIcon;
        ImageView securityIcon;
        TextView memberCountView;
        Group group;
        LinearLayout rootLayout;
    }

    public static class OrgViewHolder {
        TextView nameView;
        TextView countView;
    }

}
