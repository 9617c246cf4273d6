/*
 * Subclasses supply letterOf; the adapter keeps its own copy of the accounts, which refreshData
 * replaces as a whole. A letter heading is shown when a row's letter differs from the row before,
 * so the list must already be sorted by letter for each letter to appear once.
 * getPositionForSection maps a letter to the first row with it, for jumping to that letter.
 */
package im.ui.view;

import ak.im.module.ServiceAccount;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Followed accounts (bots or channels) indexed by letter: each row shows the account's nickname
 * and description, and the first row of each letter shows the letter above it. A tap goes to the
 * click listener with the row tagged with its account.
 */
abstract class ServiceAccountAdapter<T extends ServiceAccount> extends RecyclerView.Adapter<ServiceAccountAdapter.ItemViewHolder> {
    private final Context context;
    /**
     * Holds a copy, so changes to the caller's list show only after refreshData.
     */
    private final List<T> items = new ArrayList<>();
    private View.OnClickListener clickListener;

    ServiceAccountAdapter(Context context, List<T> items) {
        this.context = context;
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void refreshData(List<T> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    /** The index letter of the account. */
    abstract char letterOf(T item);

    /** The first position whose index letter is section, or -1 when there is none. */
    public int getPositionForSection(char section) {
        // The wanted letter is uppercased, so only accounts whose letterOf gives an uppercase
        // letter can match; for example, 'b' finds the first row with 'B'. The scan is linear and
        // returns the first match.
        char wanted = Character.toUpperCase(section);
        for (int i = 0; i < items.size(); i++) {
            if (letterOf(items.get(i)) == wanted) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(context).inflate(app.im.R.layout.views_indexed_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        T item = items.get(position);
        char letter = letterOf(item);
        // For the letters A, A, B, rows 0 and 2 show their letter and row 1 hides it; an unsorted
        // list such as A, B, A would show A twice.
        boolean first = position == 0 || letterOf(items.get(position - 1)) != letter;
        holder.letter.setVisibility(first ? View.VISIBLE : View.GONE);
        holder.letter.setText(String.valueOf(letter));
        // Falls back to the account's name when it has no nickname.
        holder.name.setText(TextUtils.isEmpty(item.nick) ? item.name : item.nick);
        holder.description.setText(item.description);
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        holder.content.setTag(item);
        // The listener is attached on each bind, so a listener set after rows are bound reaches
        // them only when they are bound again, for example after refreshData.
        holder.content.setOnClickListener(clickListener);
    }

    /**
     * Holds the row's views, found once when the holder is made, so binding does no lookups.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView letter;
        final View content;
        final TextView name;
        final TextView description;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            letter = itemView.findViewById(app.im.R.id.views_index_letter);
            content = itemView.findViewById(app.im.R.id.views_index_content);
            name = itemView.findViewById(app.im.R.id.views_index_name);
            description = itemView.findViewById(app.im.R.id.views_index_description);
        }
    }
}
