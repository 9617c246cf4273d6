package im.ui.view;

import ak.im.module.AKBot;
import ak.im.module.User;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * The contacts list (users or bots, sorted by index letter): the first row of each letter shows
 * the letter; a tap on a row goes to the item click listener with the row's content tagged with
 * its item. Each row view's tag is its ViewHolder, so a single row can be redrawn in place.
 */
public class ContactListAdapter extends BaseAdapter {
    private final Context context;
    private final List<?> list;
    private final HashMap<String, Integer> letterPositions = new HashMap<>();
    private View.OnClickListener itemClick;

    public ContactListAdapter(Context context, List<?> list) {
        this.context = context;
        this.list = list;
        indexLetters();
    }

    private void indexLetters() {
        letterPositions.clear();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            String letter = letterOf(list.get(i));
            if (!TextUtils.isEmpty(letter) && !letterPositions.containsKey(letter)) {
                letterPositions.put(letter, i);
            }
        }
    }

    /** The lower-case index letter of an item, or "" when it has none. */
    private static String letterOf(Object item) {
        String letters = item instanceof AKBot ? ((AKBot) item).getSortLetters()
                : item instanceof User ? ((User) item).getSortLetters() : null;
        return TextUtils.isEmpty(letters) ? "" : letters.substring(0, 1).toLowerCase();
    }

    /** Lower-case index letter to the position of its first item. */
    public HashMap<String, Integer> getMap() {
        return letterPositions;
    }

    public List getList() {
        return list;
    }

    public void setItemClick(View.OnClickListener itemClick) {
        this.itemClick = itemClick;
    }

    @Override
    public void notifyDataSetChanged() {
        indexLetters();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(app.im.R.layout.views_indexed_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Object item = getItem(position);
        String letter = letterOf(item);
        boolean first = !TextUtils.isEmpty(letter) && Integer.valueOf(position).equals(letterPositions.get(letter));
        holder.letter.setVisibility(first ? View.VISIBLE : View.GONE);
        holder.letter.setText(letter.toUpperCase());
        bind(holder, item);
        holder.content.setOnClickListener(itemClick);
        return convertView;
    }

    private void bind(ViewHolder holder, Object item) {
        holder.content.setTag(item);
        if (item instanceof AKBot) {
            AKBot bot = (AKBot) item;
            holder.name.setText(TextUtils.isEmpty(bot.nick) ? bot.name : bot.nick);
            holder.description.setText(bot.description);
            holder.description.setVisibility(TextUtils.isEmpty(bot.description) ? View.GONE : View.VISIBLE);
        } else if (item instanceof User) {
            User user = (User) item;
            holder.name.setText(user.getDisplayName());
            holder.description.setText(user.getRemark());
            holder.description.setVisibility(TextUtils.isEmpty(user.getRemark()) ? View.GONE : View.VISIBLE);
        } else {
            holder.name.setText("");
            holder.description.setVisibility(View.GONE);
        }
    }

    /** Redraws one visible row for a user whose details changed. */
    public void refreshSingleItem(ViewHolder holder, User user) {
        if (holder != null) {
            bind(holder, user);
        }
    }

    /** The views of one contact row. */
    public static class ViewHolder {
        final TextView letter;
        final View content;
        final TextView name;
        final TextView description;

        ViewHolder(View row) {
            letter = row.findViewById(app.im.R.id.views_index_letter);
            content = row.findViewById(app.im.R.id.views_index_content);
            name = row.findViewById(app.im.R.id.views_index_name);
            description = row.findViewById(app.im.R.id.views_index_description);
        }
    }
}
