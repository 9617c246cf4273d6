/*
 * Shows one row per option of the vote info, together with how many result entries list that
 * option. Each bind decides whether rows can be checked, from the voter mode flag and from whether
 * this user appears in the results. Checked options are kept as row positions in a list that
 * toggle maintains under the single or multiple choice limit, and getSelectedOptionsIndex returns
 * a sorted copy of it.
 */
package im.ui.view;

import ak.im.module.Group;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Garderex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The options of a vote with their vote counts. Until the user has voted, each option can be
 * checked, one at a time when maxUserOptionCount is 1, else up to that many. In voter mode
 * (setCheckVoter(true)) each option lists who voted for it instead, and nothing can be checked.
 */
public class VoterListAdapter extends RecyclerView.Adapter<VoterListAdapter.ItemViewHolder> {
    private final Context context;
    private final Garderex.MucVoteInfo info;
    private final int maxUserOptionCount;
    private final String username;
    /**
     * Positions of checked rows in click order; notifyItemChanged on these positions redraws their
     * checkboxes.
     */
    private final List<Integer> selected = new ArrayList<>();
    private boolean checkVoter;

    public VoterListAdapter(Context context, Garderex.MucVoteInfo info, int maxUserOptionCount, String username, Group group) {
        this.context = context;
        this.info = info;
        this.maxUserOptionCount = maxUserOptionCount;
        this.username = username;
    }

    public void setCheckVoter(boolean checkVoter) {
        this.checkVoter = checkVoter;
        notifyDataSetChanged();
    }

    /** The indexes of the checked options, in ascending order. */
    public List<Integer> getSelectedOptionsIndex() {
        List<Integer> indexes = new ArrayList<>(selected);
        Collections.sort(indexes);
        return indexes;
    }

    private boolean hasVoted() {
        // Without a result no one has voted.
        if (!info.hasResult()) {
            return false;
        }
        // The user's own recorded choice counts first; otherwise a result entry whose voter equals
        // the username counts.
        if (info.getResult().getMyVotedResult().getOptionIndexCount() > 0) {
            return true;
        }
        for (Garderex.UserMucVoteResult r : info.getResult().getUserVoteResultListList()) {
            if (TextUtils.equals(r.getVoter(), username)) {
                return true;
            }
        }
        return false;
    }

    private List<String> votersOf(int option) {
        List<String> voters = new ArrayList<>();
        if (info.hasResult()) {
            for (Garderex.UserMucVoteResult r : info.getResult().getUserVoteResultListList()) {
                // Option indexes are matched against adapter positions, so option i is row i.
                if (r.getOptionIndexList().contains(option)) {
                    voters.add(r.getVoter());
                }
            }
        }
        return voters;
    }

    @Override
    public int getItemCount() {
        // A null info shows no rows.
        return info == null ? 0 : info.getOptionListCount();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(context).inflate(app.im.R.layout.views_vote_option_result_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        List<String> voters = votersOf(position);
        holder.option.setText(info.getOptionList(position));
        // The count is the number of voters found for this row, not a total stored elsewhere.
        holder.count.setText(context.getString(app.im.R.string.views_vote_count, voters.size()));
        holder.voters.setVisibility(checkVoter && !voters.isEmpty() ? View.VISIBLE : View.GONE);
        holder.voters.setText(TextUtils.join(", ", voters));
        // Checking is offered only outside voter mode and before this user has voted; otherwise
        // the row's click listener is removed.
        boolean checkable = !checkVoter && !hasVoted();
        holder.check.setVisibility(checkable ? View.VISIBLE : View.GONE);
        holder.check.setChecked(selected.contains(position));
        // The click reads the holder's current position, which is NO_POSITION once the row is
        // gone; toggle ignores that value.
        holder.itemView.setOnClickListener(checkable ? v -> toggle(holder.getAdapterPosition()) : null);
    }

    private void toggle(int option) {
        if (option == RecyclerView.NO_POSITION) {
            return;
        }
        // Removing an Integer object removes that value, not the element at that index, so a
        // second tap on a checked row just unchecks it.
        if (selected.remove(Integer.valueOf(option))) {
            notifyItemChanged(option);
            return;
        }
        // Single choice: the earlier check is cleared and its row redrawn before the new option is
        // added.
        if (maxUserOptionCount <= 1) {
            List<Integer> old = new ArrayList<>(selected);
            selected.clear();
            for (Integer i : old) {
                notifyItemChanged(i);
            }
        } else if (selected.size() >= maxUserOptionCount) {
            return;
        }
        selected.add(option);
        notifyItemChanged(option);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final CheckBox check;
        final TextView option;
        final TextView count;
        final TextView voters;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            check = itemView.findViewById(app.im.R.id.views_vote_check);
            option = itemView.findViewById(app.im.R.id.views_vote_option);
            count = itemView.findViewById(app.im.R.id.views_vote_count);
            voters = itemView.findViewById(app.im.R.id.views_vote_voters);
        }
    }
}
