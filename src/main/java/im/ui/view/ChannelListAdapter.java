package im.ui.view;

import ak.im.module.AKChannel;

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
 * The channels, in the order given, indexed by the first letter of their names: each row shows the channel's nickname and description, and
 * the first row of each letter shows the letter above it. A tap goes to the click listener with
 * the row tagged with its AKChannel.
 */
public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ItemViewHolder> {
    private final Context context;
    private final List<AKChannel> channels = new ArrayList<>();
    private View.OnClickListener clickListener;

    public ChannelListAdapter(Context context, List<AKChannel> channels) {
        this.context = context;
        if (channels != null) {
            this.channels.addAll(channels);
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void refreshData(List<AKChannel> channels) {
        this.channels.clear();
        if (channels != null) {
            this.channels.addAll(channels);
        }
        notifyDataSetChanged();
    }

    /** The first character of the nickname (or name) when it is a letter A to Z, else '#'. */
    private static char letterOf(AKChannel channel) {
        String text = TextUtils.isEmpty(channel.nick) ? channel.name : channel.nick;
        char c = TextUtils.isEmpty(text) ? '#' : Character.toUpperCase(text.charAt(0));
        return c >= 'A' && c <= 'Z' ? c : '#';
    }

    /** The first position whose index letter is section, or -1 when there is none. */
    public int getPositionForSection(char section) {
        char wanted = Character.toUpperCase(section);
        for (int i = 0; i < channels.size(); i++) {
            if (letterOf(channels.get(i)) == wanted) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(context).inflate(app.im.R.layout.views_indexed_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        AKChannel channel = channels.get(position);
        char letter = letterOf(channel);
        boolean first = position == 0 || letterOf(channels.get(position - 1)) != letter;
        holder.letter.setVisibility(first ? View.VISIBLE : View.GONE);
        holder.letter.setText(String.valueOf(letter));
        holder.name.setText(TextUtils.isEmpty(channel.nick) ? channel.name : channel.nick);
        holder.description.setText(channel.description);
        holder.description.setVisibility(TextUtils.isEmpty(channel.description) ? View.GONE : View.VISIBLE);
        holder.content.setTag(channel);
        holder.content.setOnClickListener(clickListener);
    }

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
