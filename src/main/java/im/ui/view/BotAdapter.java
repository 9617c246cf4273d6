package im.ui.view;

import ak.im.module.AKBot;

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
 * The bots, sorted by their index letter: each row shows the bot's nickname and description, and
 * the first row of each letter shows the letter above it. A tap goes to the click listener with
 * the row tagged with its AKBot.
 */
public class BotAdapter extends RecyclerView.Adapter<BotAdapter.ItemViewHolder> {
    private final Context context;
    private final List<AKBot> bots = new ArrayList<>();
    private View.OnClickListener clickListener;

    public BotAdapter(Context context, List<AKBot> bots) {
        this.context = context;
        if (bots != null) {
            this.bots.addAll(bots);
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void refreshData(List<AKBot> bots) {
        this.bots.clear();
        if (bots != null) {
            this.bots.addAll(bots);
        }
        notifyDataSetChanged();
    }

    private static char letterOf(AKBot bot) {
        String letters = bot.getSortLetters();
        return TextUtils.isEmpty(letters) ? '#' : Character.toUpperCase(letters.charAt(0));
    }

    /** The first position whose index letter is section, or -1 when there is none. */
    public int getPositionForSection(char section) {
        char wanted = Character.toUpperCase(section);
        for (int i = 0; i < bots.size(); i++) {
            if (letterOf(bots.get(i)) == wanted) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return bots.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(context).inflate(app.im.R.layout.views_indexed_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        AKBot bot = bots.get(position);
        char letter = letterOf(bot);
        boolean first = position == 0 || letterOf(bots.get(position - 1)) != letter;
        holder.letter.setVisibility(first ? View.VISIBLE : View.GONE);
        holder.letter.setText(String.valueOf(letter));
        holder.name.setText(TextUtils.isEmpty(bot.nick) ? bot.name : bot.nick);
        holder.description.setText(bot.description);
        holder.description.setVisibility(TextUtils.isEmpty(bot.description) ? View.GONE : View.VISIBLE);
        holder.content.setTag(bot);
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
