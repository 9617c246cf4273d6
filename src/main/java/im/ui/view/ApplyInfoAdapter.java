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
 * The account applications that an apply query found, one numbered row each.
 */
public class ApplyInfoAdapter extends RecyclerView.Adapter<ApplyInfoAdapter.ItemViewHolder> {
    private final Context context;
    private final List<ApplyItem> items = new ArrayList<>();

    public ApplyInfoAdapter(Context context, List<ApplyItem> items) {
        this.context = context;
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
        holder.title.setText(context.getString(app.im.R.string.views_apply_item_title, position + 1));
        holder.itemView.setTag(items.get(position));
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(app.im.R.id.views_apply_title);
        }
    }
}
