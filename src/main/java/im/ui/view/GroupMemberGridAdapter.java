package im.ui.view;

import ak.im.module.Group;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The member tiles of a group's grid: one tile per member and, for a String item, the invite
 * tile. Each tile's avatar carries its item under the key MEMBER_TAG_KEY; a tap on a tile goes
 * to onMemberClickListener with the tile.
 */
public class GroupMemberGridAdapter extends BaseAdapter {
    /** The tag key under which a tile's avatar carries its member (or the invite String). */
    public static final int MEMBER_TAG_KEY = -835572091;

    private final List<Object> members = new ArrayList<>();
    private final Group group;
    public View.OnClickListener onMemberClickListener;
    /** Handles a long press on a member tile. */
    public listener.GroupMemberClickHandler memberClickHandler;

    public GroupMemberGridAdapter(List<?> members, Group group) {
        this.group = group;
        if (members != null) {
            this.members.addAll(members);
        }
    }

    public void refreshList(List<?> members) {
        this.members.clear();
        if (members != null) {
            this.members.addAll(members);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(app.im.R.layout.views_group_member_item, parent, false);
        }
        Object item = getItem(position);
        ImageView avatar = convertView.findViewById(app.im.R.id.group_element_avatar_img);
        TextView name = convertView.findViewById(app.im.R.id.views_member_name);
        avatar.setTag(MEMBER_TAG_KEY, item);
        if (item instanceof String) {
            avatar.setImageResource(android.R.drawable.ic_input_add);
            name.setText(app.im.R.string.views_group_invite);
        } else if (item instanceof ak.im.module.GroupUser) {
            ak.im.module.GroupUser member = (ak.im.module.GroupUser) item;
            ak.im.sdk.manager.GlideImageManager.getInstance().displayUserAvatar(member.getName(), avatar);
            name.setText(member.getDisplayName());
        } else {
            avatar.setImageDrawable(null);
            name.setText("");
        }
        convertView.setOnClickListener(onMemberClickListener);
        convertView.setOnLongClickListener(item instanceof String ? null : memberClickHandler);
        return convertView;
    }
}
