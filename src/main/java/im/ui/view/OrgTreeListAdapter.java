/*
 * Renders a flattened organization tree from OrgBaseListAdapter as two kinds of rows. A BaseNode
 * whose mObj is set is drawn as a user contact row; any other node is drawn as a department row.
 * Each kind has its own holder, and a convertView is reused only when its tag holds the matching
 * holder type. Every row's root is forced to the screen width read once in the constructor. Long
 * clicks on any list item are forwarded to the single View.OnLongClickListener given to
 * setOnItemLongClickListener.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.BaseNode;
import ak.im.module.OrgDepBean;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import kotlin.Pair;

public class OrgTreeListAdapter extends OrgBaseListAdapter {
    /**
     * Full display width in pixels, read once when the adapter is built and applied to every newly
     * inflated row root.
     */
    private final int itemWidth;
    private Context context;
    private View.OnLongClickListener longClickListener;
    private ListView listView;

    public OrgTreeListAdapter(ListView listView, Context context, List<Object> dataList, int listStyle)
            throws IllegalArgumentException, IllegalAccessException {
        super(listView, context, dataList, listStyle);
        this.context = context;
        this.listView = listView;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        itemWidth = wm.getDefaultDisplay().getWidth();
    }

    /**
     * Ignores position and id and passes only the row view to the listener. Returning true
     * consumes the long click, so no normal item click follows it.
     */
    private boolean dispatchItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        longClickListener.onLongClick(view);
        return true;
    }

    @Override
    public View getConvertView(BaseNode node, int position, View convertView, ViewGroup parent) {
        OrgArchRootAdapter.ChildHolder childHolder;
        OrgNodeHolder orgNodeHolder;
        Object tag = null;
        if (convertView != null) {
            tag = convertView.getTag();
        }
        // A non-null mObj marks a user node and is cast straight to User, so any other object type
        // here throws ClassCastException.
        if (node.mObj != null) {
            User child = (User) node.mObj;
            // A recycled view built for a department row carries an OrgNodeHolder, so that case
            // falls to the else branch and a fresh user row is inflated.
            if (tag instanceof OrgArchRootAdapter.ChildHolder) {

                childHolder = (OrgArchRootAdapter.ChildHolder) convertView.getTag();
            } else {
                //根部局的设置
                childHolder = new OrgArchRootAdapter.ChildHolder();
                convertView = inflater.inflate(R.layout.contact_expand_item, null);
                childHolder.rootLayout = convertView.findViewById(R.id.root);
                ViewGroup.LayoutParams lp = childHolder.rootLayout.getLayoutParams();
                // Stretches the row root to the screen width captured in itemWidth.
                lp.width = itemWidth;
                childHolder.rootLayout.setLayoutParams(lp);
                //end 根部局
                childHolder.nameView = convertView.findViewById(R.id.contact_name_txt);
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
                childHolder.serverIdView = convertView.findViewById(R.id.friend_serverId);
                childHolder.onlineStatusView = convertView
                        .findViewById(R.id.txt_user_online_status);
                convertView.setTag(childHolder);
            }
            // Prefers the name without organization and group parts, and falls back to the raw
            // account name when that is null.
            String displayName = child.getDisplayNameWithoutOrgAndGroup();
            if (displayName != null) {
                childHolder.nameView.setText(displayName);
            } else {
                childHolder.nameView.setText(child.getName());
            }
            if (StringUtils.isContainsSplicer(child.getName())) {
                // Shows the akey id, a colon, then the text after the first '#'. Example: name
                // "u1#s2" shows "<akeyId>:s2".
                childHolder.serverIdView.setText(child.getAkeyId() + ":" + child.getName().split("#")[1]);
                childHolder.serverIdView.setVisibility(View.VISIBLE);
            } else {
                childHolder.serverIdView.setVisibility(View.GONE);
            }
            childHolder.nameView.setTag(child);
            GlideImageManager.getInstance()
                    .displayUserAvatar(child, childHolder.headIcon);
            String keyId = child.getBindingID();
            if (keyId != null && keyId.length() > 0) {

            }
            // The security icon is hidden on every user row; INVISIBLE keeps its space in the
            // layout.
            childHolder.securityIcon.setVisibility(View.INVISIBLE);
            String dutyStr = null;
            // Picks the duty from the user's group whose id matches the user's department. Both
            // sides go through String.valueOf, so they are compared as text. A later matching
            // group overwrites an earlier one. Example: department 12 with groups 7 and 12 yields
            // group 12's duty.
            if (child.getNewGroup().size() > 0) {
                for (OrgDepBean group : child.getNewGroup()) {
                    if (String.valueOf(child.getmDepartment()).equals(String.valueOf(group.getId()))) {
                        dutyStr = group.getDuty();
                    }
                }
            }
            // A null or empty duty hides the remark line instead of showing blank text.
            if (TextUtils.isEmpty(dutyStr)) {
                childHolder.remarkView.setVisibility(View.GONE);
            } else {
                childHolder.remarkView.setText(dutyStr);
                childHolder.remarkView.setVisibility(View.VISIBLE);
            }
            refreshUserOnlineStatus(childHolder, child);
        } else {
            if (tag instanceof OrgNodeHolder) {
                orgNodeHolder = (OrgNodeHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.select_org_item, parent, false);
                orgNodeHolder = new OrgNodeHolder();
                orgNodeHolder.nameView = convertView.findViewById(R.id.name);
                orgNodeHolder.countView = convertView.findViewById(R.id.count);
                ViewGroup.LayoutParams lp;
                orgNodeHolder.rootLayout = convertView.findViewById(R.id.root);
                lp = orgNodeHolder.rootLayout.getLayoutParams();
                lp.width = itemWidth;
                orgNodeHolder.rootLayout.setLayoutParams(lp);
                convertView.setTag(orgNodeHolder);
            }

            // Nodes that UserManager knows as organization nodes get the name plus their total
            // child count through a format resource; any other node shows only its name.
            if (UserManager.getInstance().getOrgNode(node.getId()) != null) {
                orgNodeHolder.nameView
                        .setText(ResourceUtils.getString(context, R.string.str_left_bracket_number_right_bracket, node.getName(), node.getAllChildCount()));
            } else {
                orgNodeHolder.nameView.setText(node.getName());
            }
            // An icon id of -1 means no trailing icon. The else branch clears the drawables, so a
            // recycled row does not keep the previous row's icon.
            if (node.getIcon() != -1) {

                Drawable rightDrawable = context.getResources().getDrawable(node.getIcon(), null);
                // setCompoundDrawables draws nothing for a drawable without bounds, so bounds are
                // set to its minimum size first.
                rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                orgNodeHolder.countView.setCompoundDrawables(null, null, rightDrawable, null);

            } else {
                orgNodeHolder.countView.setCompoundDrawables(null, null, null, null);
            }
        }
        return convertView;


    }

    /**
     * Drives the online-status label from UserManager's last-seen pair. A positive first value
     * shows the text in green when it is 1 and in gray for any other positive value. A null, zero
     * or negative value hides the label. It is public, so callers can refresh a single bound row.
     */
    public void refreshUserOnlineStatus(OrgArchRootAdapter.ChildHolder childHolder, User child) {
        Pair<Integer, String> userPair = UserManager.getInstance().getUserLastSeenStatus(child);
        if (userPair.getFirst() != null && userPair.getFirst() > 0) {
            childHolder.onlineStatusView.setVisibility(View.VISIBLE);
            childHolder.onlineStatusView.setTextColor(ContextCompat.getColor(context, userPair.getFirst() == 1 ? R.color.main_green : R.color.bonchat_txt_gray));
            childHolder.onlineStatusView.setText(userPair.getSecond());
        } else {
            childHolder.onlineStatusView.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the listener and replaces the ListView's item long-click listener with one that
     * forwards to it.
     */
    public void setOnItemLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
        listView.setOnItemLongClickListener((parent, view, position, id) -> dispatchItemLongClick(parent, view, position, id));
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, matching the user-row and department-row holders, so the list only
        // recycles like with like.
        return 2;
    }

    public static class OrgNodeHolder {
        TextView nameView;
        TextView countView;
        RelativeLayout rootLayout;
    }
}
