/*
 * Shows the account applications as numbered rows. Each row's text is built from its ApplyItem at
 * bind time. The adapter keeps its own copy of the list, so changes to the caller's list show only
 * after refresh.
 */
package im.ui.view;

import ak.im.module.ApplyItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The account applications that an apply query found, one numbered row each, with who applied,
 * the organisation, when, and the application's state.
 */
public class ApplyInfoAdapter extends RecyclerView.Adapter<ApplyInfoAdapter.ItemViewHolder> {
    private final Context context;
    private final List<ApplyItem> items = new ArrayList<>();

    public ApplyInfoAdapter(Context context, List<ApplyItem> items) {
        this.context = context;
        // A null list leaves the adapter empty rather than failing.
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /** Replaces the rows with the latest query result. */
    public void refresh(List<ApplyItem> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        // The whole list is redrawn, because the old and new results may differ anywhere.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(context).inflate(app.im.R.layout.views_apply_info_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        ApplyItem item = items.get(position);
        // Rows are numbered from 1: position 0 shows as 1.
        holder.title.setText(context.getString(app.im.R.string.views_apply_item_title, position + 1));
        // Status 1 is accepted and 2 is refused. Any other value, for example 0 or 3, shows as
        // waiting.
        int state = item.getStatus() == 1 ? app.im.R.string.views_apply_status_accepted
                : item.getStatus() == 2 ? app.im.R.string.views_apply_status_refused : app.im.R.string.views_apply_status_waiting;
        // A null name or group becomes empty text so that "null" is not printed. The time is
        // formatted with both date and time.
        holder.detail.setText(context.getString(app.im.R.string.views_apply_item_detail,
                item.getName() == null ? "" : item.getName(), item.getGroup() == null ? "" : item.getGroup(),
                android.text.format.DateUtils.formatDateTime(context, item.getTime(),
                        android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_TIME),
                context.getString(state)));
        // Each row is tagged with its ApplyItem so that code outside the adapter can read it from
        // the view.
        holder.itemView.setTag(item);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView detail;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(app.im.R.id.views_apply_title);
            detail = itemView.findViewById(app.im.R.id.views_apply_detail);
        }
    }
}
