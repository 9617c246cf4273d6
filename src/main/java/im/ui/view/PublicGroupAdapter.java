/*
 * Binds a list of public groups to rows. Each row shows the avatar, nickname, owner, member count,
 * a member label when the logged-in user belongs to the group, a security icon, and the group's id
 * when it has one. Rows are recycled through a holder kept in the view's plain tag. The bound
 * Group is stored under a separate keyed tag built from viewTagKey, where other code can read it
 * back.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.utils.ResourceUtils;
import display.DisplayNameUtil;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 公共群组列表数据显示的适配器类
 *
 */

public class PublicGroupAdapter extends BaseAdapter {
    private Context context;
    private List<Group> groups;
    private LayoutInflater inflater;
    private Group mGroup;
    /**
     * The hashCode of this string is the key under which each row stores its Group. Code that
     * reads the group back has to use the same string.
     */
    public static String viewTagKey = "view_tag_key";

    public PublicGroupAdapter(Context context, List<Group> groups) {
        this.groups = groups;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Group getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * These fields, like mGroup, are overwritten on every getView call. They describe only the row
     * bound last and are not state for each row.
     */
    View currentView = null;
    GroupViewHolder holder = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mGroup = getItem(position);
        if (convertView == null) {
            currentView = inflater.inflate(R.layout.item_public_group_, null);
            holder = new GroupViewHolder();
            holder.avatarView = (ImageView) currentView.findViewById(R.id.public_group_avatar);
            holder.nicknameView = (TextView) currentView.findViewById(R.id.public_group_nickname_txt);
            holder.memberView = (TextView) currentView.findViewById(R.id.public_group_ismember_txt);
            holder.ownerView = (TextView) currentView.findViewById(R.id.public_group_owner_name);
            holder.totalNumView = (TextView) currentView.findViewById(R.id.public_group_total_num);
            holder.securityView = (ImageView) currentView.findViewById(R.id.public_group_security_img);
            holder.asimIdView = (TextView) currentView.findViewById(R.id.public_group_asimid);
            holder.asimIdLayout = currentView.findViewById(R.id.asim_id_layout);
            currentView.setTag(holder);
        } else {
            currentView = convertView;
            holder = (GroupViewHolder) convertView.getTag();
        }

        GlideImageManager.getInstance().displayGroupAvatar(mGroup, holder.avatarView);
        // Membership is checked again on every bind by matching the current user name against the
        // group name.
        boolean bMember = GroupManager.getInstance().isMemberInGroupByName(AppConfigManager.getInstance().getUsername(), mGroup.getName());
        if (bMember) {
            // Each branch sets both visibility and text, so a recycled row never keeps the
            // previous group's values.
            holder.memberView.setVisibility(View.VISIBLE);
            holder.memberView.setText(ResourceUtils.getString(context, R.string.public_group_ismember));
        } else {
            holder.memberView.setVisibility(View.GONE);
            holder.memberView.setText("");
        }

        if (mGroup.getNickName() != null) {
            String nickName = mGroup.getNickName();
            holder.nicknameView.setText(nickName);
        } else {
            holder.nicknameView.setText("");
        }

        User owner = mGroup.getmOwner();
        if (owner != null) {
            holder.ownerView.setText(DisplayNameUtil.getUserDisplayNameWithOrg(owner));
        } else {
            holder.ownerView.setText("");
        }

        holder.totalNumView.setText(ResourceUtils.getString(context, R.string.left_bracket_x_people_right_bracket, mGroup.getMemberCount()));
        if (mGroup.isSecurity()) {
            holder.securityView.setVisibility(View.VISIBLE);
            holder.securityView.setImageResource(R.drawable.skey_gray);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the layout for groups without
            // it.
            holder.securityView.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(mGroup.getAkeyId())) {
            holder.asimIdLayout.setVisibility(View.VISIBLE);
            holder.asimIdView.setText(mGroup.getAkeyId());
        } else {
            holder.asimIdView.setText("");
            // GONE removes the whole id layout and its space when the group has no id.
            holder.asimIdLayout.setVisibility(View.GONE);
        }

        // The group goes under a separate key, so the holder kept in the plain tag is not
        // overwritten.
        currentView.setTag(viewTagKey.hashCode(), mGroup);

        return currentView;
    }

    /**
     * The holder is an inner class, so each instance holds a reference to this adapter.
     */
    class GroupViewHolder {
        ImageView avatarView;
        TextView nicknameView;
        TextView memberView;
        TextView ownerView;
        TextView totalNumView;
        ImageView securityView;
        TextView asimIdView;
        View asimIdLayout;
    }
}
