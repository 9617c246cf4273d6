/*
 * Binds a fixed list of group members into RecyclerView tiles that use the same member-item layout
 * as the grid adapter. Each tile is tagged twice with its member: on the avatar under
 * GroupMemberGridAdapter.MEMBER_TAG_KEY, and on the whole item view with the plain tag. The list
 * is copied once in the constructor and has no refresh method. onBindViewHolder casts every item
 * to GroupUser, so the list may hold only GroupUser objects.
 */
package im.ui.view;

import ak.im.module.GroupUser;
import ak.im.sdk.manager.GlideImageManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of group members (those who voted or reviewed, or not yet), one avatar tile each; the
 * last item carries the count label. Tiles are tagged with their member.
 */
public class GroupUserAdapter extends RecyclerView.Adapter<GroupUserAdapter.ItemViewHolder> {
    private final Context context;
    /**
     * Copied from the caller's list, so later changes to that list do not reach the adapter.
     */
    private final List<Object> users = new ArrayList<>();

    public GroupUserAdapter(Context context, List<?> users) {
        this.context = context;
        if (users != null) {
            this.users.addAll(users);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(context).inflate(app.im.R.layout.views_group_member_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // Any item that is not a GroupUser, such as the invite String the grid adapter accepts,
        // throws ClassCastException here.
        GroupUser member = (GroupUser) users.get(position);
        holder.avatar.setTag(GroupMemberGridAdapter.MEMBER_TAG_KEY, member);
        holder.itemView.setTag(member);
        // With three items, position 2 is the count tile. Clearing its avatar also removes any
        // picture left from a recycled holder, and the member's display name serves as the label.
        if (position == users.size() - 1) {
            holder.avatar.setImageDrawable(null); // the count tile: its label alone
        } else {
            GlideImageManager.getInstance().displayUserAvatar(member.getName(), holder.avatar);
        }
        holder.name.setText(member.getDisplayName());
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(app.im.R.id.group_element_avatar_img);
            name = itemView.findViewById(app.im.R.id.views_member_name);
        }
    }
}
