package im.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
        holder.avatar.setTag(GroupMemberGridAdapter.MEMBER_TAG_KEY, users.get(position));
        holder.itemView.setTag(users.get(position));
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(app.im.R.id.group_element_avatar_img);
        }
    }
}
