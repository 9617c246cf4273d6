/*
 * Builds and shows the choices for how many options a vote allows, from voteCount. Options 1
 * through voteCount-1 read as single choice or "multi x", and a final option numbered voteCount
 * reads as no limit. Choice is single-select: selectOneItem marks exactly the given index. Each
 * bind writes the option's position into it and tags the row with the option, so the shared click
 * listener can tell which one was tapped. A voteCount of -1 is treated as 2.
 */
package im.ui.view;

import app.im.R;
import ak.im.utils.StringUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class VoteTypeAdapter extends RecyclerView.Adapter {
    private ArrayList items;
    private Context context;
    private int voteCount;
    private int voteType;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;

    public VoteTypeAdapter(Context c, int voteCount, int voteType) {
        context = c;
        if (voteCount == -1)
            voteCount = 2;
        this.voteCount = voteCount;
        this.voteType = voteType;
        initItems();
    }

    private void initItems() {
        items = new ArrayList(voteCount);
        // Example: voteCount 4 and voteType 2 give option 1 "single", option 2 "multi 2"
        // (selected), and option 3 "multi 3", then option 4 "no limit" below. Preselection matches
        // index voteType-1 only inside this loop, so the final option starts unselected.
        for (int i = 0; i < voteCount - 1; i++) {
            VoteOption option = new VoteOption();
            option.number = i+1;
            option.selected = (voteType - 1 == i);
            option.description = getDescriptionByVoteType(i + 1, voteCount);
            items.add(option);
        }
        // A voteCount of 0 or 1 adds no final option. With 1 the loop also adds nothing, so the
        // list is empty.
        if (voteCount >= 2) {
            VoteOption option = new VoteOption();
            option.number = voteCount;
            option.description = getDescriptionByVoteType(voteCount, voteCount);
            items.add(option);
        }
        // The inflater is created here, so onCreateViewHolder depends on the constructor having
        // called initItems.
        inflater = LayoutInflater.from(context);
    }

    /**
     * The check for 1 comes first, so (1, 1) reads as single choice, not no limit.
     */
    public static String getDescriptionByVoteType(int voteType, int voteCount) {
        String desc;
        if (voteType == 1) {
            desc = StringUtils.getStrByResId(R.string.vote_type_single);
        } else if (voteType == voteCount) {
            desc = StringUtils.getStrByResId(R.string.vote_type_multi_no_limit);
        } else {
            desc = String.format(StringUtils.getStrByResId(R.string.vote_type_multi_x), voteType);
        }
        return desc;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Forwards the untyped callback to the typed overload; every holder comes from
        // onCreateViewHolder, so the cast holds.
        onBindViewHolder((VoteTypeViewHolder) holder, position);
    }

    /**
     * Sets selected only at the given index and clears the rest; an index outside the list clears
     * all. It does not notify the RecyclerView, so the caller must refresh the views.
     */
    public void selectOneItem(int position) {
        VoteOption option;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            option = (VoteOption) items.get(i);
            option.selected = (i == position);
        }
    }

    public void setmClick(View.OnClickListener mClick) {
        this.clickListener = mClick;
    }

    public void onBindViewHolder(@NonNull VoteTypeViewHolder holder, int position) {
        VoteOption option = (VoteOption) items.get(position);
        // Records the bound position so the click listener can read it from the row tag.
        option.position = position;
        holder.descriptionView.setText(option.description);
        if (option.selected) {
            holder.checkIcon.setImageResource(R.drawable.content_checkbox_focused);
        } else {

            holder.checkIcon.setImageResource(R.drawable.content_checkbox_empty);
        }
        holder.rootView.setTag(option);
        holder.rootView.setOnClickListener(clickListener);
    }

    @NonNull
    @Override
    public VoteTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VoteTypeViewHolder(inflater.inflate(R.layout.vote_type_item, null));
    }

    public static class VoteOption {
        public boolean selected;
        public int number;
        public String description;
        public int position;
    }

    public static class VoteTypeViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView descriptionView;
        ImageView checkIcon;

        public VoteTypeViewHolder(View itemView) {
            super(itemView);
            descriptionView = itemView.findViewById(R.id.tv_vote_type_des);
            checkIcon = itemView.findViewById(R.id.iv_vote_type_select);
            // The ticket-count text in the shared item layout is hidden for every row.
            itemView.findViewById(R.id.tv_vote_x_ticket).setVisibility(View.GONE);
            rootView = itemView;
        }
    }

}
