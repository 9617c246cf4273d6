/*
 * Drives a three-section contact page as an expandable list whose sections come from setData as
 * ContactSection objects, each holding a single child. The child of section 0 and of section 1 is
 * a nested ExpandableListWidget backed by a SecondLevelOrgAdapter over that section's items. Any
 * later section gets one organization tree list built from UserManager's org list. Each child view
 * is created on first request and cached in a field, so refreshes go through the notify methods,
 * which forward to the nested adapters instead of rebuilding views. Tapping a user in the org tree
 * opens that user's profile, and online status changes update one visible row in place.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.BaseNode;
import ak.im.module.Group;
import ak.im.module.OrgNode;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ProfileActivity;
import ak.im.ui.activity.UserInfoActivity;
import ak.im.utils.Log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import rx.RxObserver;

public class OrgArchRootAdapter extends BaseExpandableListAdapter{
    private Context context;
    /**
     * Raw list of ContactSection objects. getGroup casts each element, and sections 0 and 1 must
     * exist before their children are built.
     */
    private List groups;
    /**
     * These cached child views are reused for every later getChildView call and stay null until
     * their section's child is first requested.
     */
    private ExpandableListWidget firstExpandList, secondExpandList;
    private ListView orgListView;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    /**
     * Reassigned on each getGroupView call, so it carries nothing between calls.
     */
    GroupHolder groupHolder = null;
    /**
     * Holds the last value passed to notifyDataSetChanged(int), which stays in effect for later
     * plain notifyDataSetChanged calls. Its starting value is 0.
     */
    int groupType;
    private LayoutInflater inflater;
    public OrgArchRootAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getChildTypeCount() {
        /* 我的创建群 ， 我加入的群 , 我的组织*/
        return 3;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // convertView is ignored, and each call returns the cached view for its section. Every
        // position of 2 or more gets the same shared org list.
        if (groupPosition == 0) {
            return createFirstView();
        } else if (groupPosition == 1) {
            return createSecondView();
        } else {
            return generateOrgExpandListView();
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ContactSection group = getGroup(groupPosition);
        if (convertView == null) {
            groupHolder = new GroupHolder();
            convertView = inflater.inflate(R.layout.contact_list_item, parent, false);
            groupHolder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
            groupHolder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }
        groupHolder.text.setText(group.title);
        // The arrow is set on every bind because a recycled header may come from a section in the
        // other state.
        if (isExpanded) {
            groupHolder.indicator.setImageResource(R.drawable.arrow_down);
        } else {
            groupHolder.indicator.setImageResource(R.drawable.arrow_right);
        }
        return convertView;
    }
    /**
     * Built once from the items of section 0. The click listener is copied into the nested adapter
     * here, so setOnClickListener must be called before this first call for it to take effect.
     */
    private View createFirstView() {
        if (firstExpandList == null) {
            List createGroups = ((ContactSection) groups.get(0)).items;
            ExpandableListWidget expandListWidget = new ExpandableListWidget(context, createGroups.size());
            expandListWidget.setDivider(context.getResources().getDrawable(R.color.transparent_absolute));
            expandListWidget.setDivider(null);
            expandListWidget.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            SecondLevelOrgAdapter secondLevelOrgAdapter = new SecondLevelOrgAdapter(context, createGroups, 0, null, true);
            secondLevelOrgAdapter.setOnClickListener(clickListener);
            expandListWidget.setAdapter(secondLevelOrgAdapter);
            expandListWidget.setGroupIndicator(null);
            firstExpandList = expandListWidget;
        }
        return firstExpandList;
    }

    /**
     * Mirrors createFirstView for the items of section 1, with the same one-time copy of the click
     * listener.
     */
    private View createSecondView() {
        if (secondExpandList == null) {
            List joinGroups = ((ContactSection) groups.get(1)).items;

            ExpandableListWidget expandableListWidget = new ExpandableListWidget(context, joinGroups.size());
            expandableListWidget.setDivider(null);
            SecondLevelOrgAdapter secondLevelOrgAdapter = new SecondLevelOrgAdapter(context, joinGroups, 1, null, true);
            secondLevelOrgAdapter.setOnClickListener(clickListener);
            expandableListWidget.setAdapter(secondLevelOrgAdapter);
            expandableListWidget.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            expandableListWidget.setGroupIndicator(null);
            secondExpandList = expandableListWidget;
        }
        return secondExpandList;
    }
    /**
     * Only nodes carrying a User open a screen. The current user's own JID goes to
     * ProfileActivity, and any other user goes to UserInfoActivity with the JID under the
     * "aim_user" extra. Other nodes are ignored.
     */
    private void openUserProfile(BaseNode node, int position) {
        Object mObj = node.mObj;
        if (mObj instanceof User) {
            User user = (User) mObj;
            Intent intent = new Intent();
            if (UserManager.getInstance().isUserMebyJID(user.getJID()))
                intent.setClass(context, ProfileActivity.class);
            else {
                intent.putExtra("aim_user", user.getJID());
                intent.setClass(context, UserInfoActivity.class);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Scans the org adapter's flat node list and returns the first User whose name equals
     * username, together with its index, or (-1, null) when none matches. Null and non-user nodes
     * are skipped. Example: a match at index 7 of nodes gives (7, user).
     */
    private Pair<Integer, User> findUserPosition(String username) {
        OrgTreeListAdapter adapter = (OrgTreeListAdapter) orgListView.getAdapter();
        List data = adapter.nodes;
        for (int i = 0; i < data.size(); i++) {
            BaseNode node = (BaseNode) data.get(i);
            if (node != null) {
                Object mObj = node.mObj;
                if (mObj instanceof User) {
                    User user = (User) mObj;
                    if (user.getName().equals(username)) {
                        return new Pair<>(i, user);
                    }
                }
            }
        }
        return new Pair<>(-1, null);
    }

    @SuppressLint("CheckResult")
    public View generateOrgExpandListView() {
        if (orgListView == null) {
            List nodes = UserManager.getInstance().getAllOrgList();
            int size = nodes.size();
            MaxHeightListView lv = new MaxHeightListView(context, size);

            lv.setDivider(context.getResources().getDrawable(R.color.transparent_absolute));
            OrgTreeListAdapter adapter = null;
            try {
                adapter = new OrgTreeListAdapter(lv, context, nodes, 0);
                adapter.setOnTreeNodeClickListener((node, position) -> openUserProfile(node, position));
                adapter.setOnItemLongClickListener(longClickListener);
            } catch (IllegalAccessException e) {
                // The exception is only printed. The list is then cached with no adapter, and
                // later calls return it unchanged.
                e.printStackTrace();
            }
            lv.setAdapter(adapter);
            orgListView = lv;
        }
        return orgListView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every section has exactly one child, the cached view returned by getChildView.
        return 1;
    }

    @Override
    public ContactSection getGroup(int groupPosition) {
        return (ContactSection) groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getGroupTypeCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children carry no data of their own, so the child position itself is returned.
        return childPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which stay valid only while the order of sections does not
        // change.
        return true;
    }
    /**
     * 刷新对应的分组的某个ExpandableView 的内容
     */
    public void notifyDataChangedByChild(int groupPosition, List<OrgNode> orgNodes) {
        // Each target is refreshed only when its view already exists and groupPosition matches.
        // orgNodes is used only for section 2, where it replaces the tree adapter's data, while
        // sections 0 and 1 just redraw what their adapters already hold.
        if (firstExpandList != null && groupPosition == 0) {
            BaseExpandableListAdapter firstAdapter = (BaseExpandableListAdapter) firstExpandList.getExpandableListAdapter();
            if (firstAdapter != null) firstAdapter.notifyDataSetChanged();
        }
        if (secondExpandList != null && groupPosition == 1) {
            BaseExpandableListAdapter secondAdapter = (BaseExpandableListAdapter) secondExpandList.getExpandableListAdapter();
            if (secondAdapter != null) secondAdapter.notifyDataSetChanged();
        }
        if (orgListView != null && groupPosition == 2) {
            OrgTreeListAdapter orgTreeListAdapter = (OrgTreeListAdapter) orgListView.getAdapter();
            if (orgTreeListAdapter != null) orgTreeListAdapter.refreshData((List) orgNodes);
        }

    }

    public void notifyDataSetChanged(int type) {
        // The type is stored before refreshing, so the org tree is reloaded only when it is 0.
        this.groupType = type;
        this.notifyDataSetChanged();
    }

    @SuppressLint("CheckResult")
    @Override
    public void notifyDataSetChanged() {
        // The section headers are refreshed first, then each nested adapter that already exists,
        // so a plain call also updates children already built.
        super.notifyDataSetChanged();

        if (firstExpandList != null) {
            BaseExpandableListAdapter firstAdapter = (BaseExpandableListAdapter) firstExpandList.getExpandableListAdapter();
            if (firstAdapter != null) firstAdapter.notifyDataSetChanged();
        }

        if (secondExpandList != null) {
            BaseExpandableListAdapter secondAdapter = (BaseExpandableListAdapter) secondExpandList.getExpandableListAdapter();
            if (secondAdapter != null) secondAdapter.notifyDataSetChanged();
        }

        ListAdapter adapter = null;
        if (orgListView != null) {
            adapter = orgListView.getAdapter();
        }
        // groupType 为 0 时刷新组织列表
        if (orgListView != null && adapter instanceof OrgTreeListAdapter && groupType == 0) {
            OrgTreeListAdapter orgTreeListAdapter = (OrgTreeListAdapter) adapter;
            ArrayList allOrgList = UserManager.getInstance().getAllOrgList();
            if (allOrgList != null)
                orgTreeListAdapter.refreshData(allOrgList);
        }
    }

    /**
     * Forwards the changed group, together with the owning list widget, to both nested
     * SecondLevelOrgAdapters. The org tree list is not touched.
     */
    public void notifyGroupAvatarChanged(Group group) {
        if (firstExpandList != null) {
            ExpandableListAdapter adapter = firstExpandList.getExpandableListAdapter();
            if (adapter != null && adapter instanceof SecondLevelOrgAdapter) {
                ((SecondLevelOrgAdapter) adapter).notifyGroupAvatarChanged(group, firstExpandList);
            }
        }
        if (secondExpandList != null) {
            ExpandableListAdapter adapter = secondExpandList.getExpandableListAdapter();
            if (adapter != null && adapter instanceof SecondLevelOrgAdapter) {
                ((SecondLevelOrgAdapter) adapter).notifyGroupAvatarChanged(group, secondExpandList);
            }
        }
    }

    public void refreshUserOnlineStatus(String username) {
        // This does nothing until the organization view has been created. The lookup and the
        // view update both run on the main thread.
        if (orgListView != null) {
            Observable.just(username)
                    .map(this::findUserPosition)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxObserver<Pair<Integer, User>>() {
                        @Override
                        public void onNext(Pair<Integer, User> pair) {
                            Integer position = pair.getFirst();
                            Log.i("OrgArchAdapter", "refreshUserOnlineStatus position:" + position);
                            // position is an index into the adapter's nodes, while getChildAt
                            // takes an index among the visible rows, hence the subtraction. For
                            // example, position 12 with first visible position 10 gives child 2.
                            // Rows outside the visible range give null and are skipped.
                            if (position >= 0) {
                                try {
                                    View childItem = orgListView.getChildAt(position - orgListView.getFirstVisiblePosition());
                                    if (childItem != null) {
                                        OrgTreeListAdapter adapter = (OrgTreeListAdapter) orgListView.getAdapter();
                                        if (adapter != null) {
                                            // The row tag is cast to ChildHolder. Any failure
                                            // here, such as a tag of another type, is caught and
                                            // logged so it does not leave onNext.
                                            ChildHolder tag = (ChildHolder) childItem.getTag();
                                            adapter.refreshUserOnlineStatus(tag, pair.getSecond());
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("OrgArchAdapter", "refreshUserOnlineStatus failed ,position:" + position + ",e:" + e.getMessage());
                                }

                            }
                        }
                    });
        }

    }

    /**
     * Only the reference is replaced. Child views built earlier keep the item lists they were
     * created with, and no notification is sent.
     */
    public void setData(List<ContactSection> groups) {
        this.groups = groups;
    }

    /**
     * Per-row view holder for the org tree rows. refreshUserOnlineStatus reads it back from a
     * row's tag and hands it to OrgTreeListAdapter.
     */
    public static class ChildHolder {
        TextView firstTextView;
        ImageView firstImageView;
        TextView secondTextView;
        ImageView secondImageView;
        ImageView thirdImageView;
        TextView thirdTextView;
        LinearLayout layout;
        TextView fourthTextView;
        TextView fifthTextView;
        View rootLayout;
        TextView nameView;
        ImageView dividerView;
        TextView remarkView;
        ImageView headIcon;
        ImageView securityIcon;
        TextView memberCountView;
        TextView serverIdView;
        TextView onlineStatusView;
    }

    /**
     * 组
     */
    public static class GroupHolder {
        ImageView indicator;
        TextView text;
    }


    /**
     * Copied into the nested adapters only when sections 0 and 1 are first built, so a later call
     * does not reach lists that already exist.
     */
    public void setOnClickListener(View.OnClickListener orgClickListener) {
        clickListener = orgClickListener;
    }

    /**
     * Handed to the org tree adapter only when the org list is first built, so it must be set
     * before that happens.
     */
    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }
}
