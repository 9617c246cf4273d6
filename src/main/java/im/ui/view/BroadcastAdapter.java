/*
 * Shows broadcasts from a flat list in which time entries and sent messages are separate items.
 * The class of each entry chooses its view type. A time entry shows its date, and a message row
 * shows its targets by display name, the text or file sent, and the hour. The adapter keeps its
 * own copy of the list, replaced through refreshData and emptied through destroy.
 */
package im.ui.view;

import ak.im.module.BroadcastBaseMessage;
import ak.im.module.BroadcastTimestampMessage;
import ak.im.module.ChatMessage;
import display.DisplayNameUtil;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The broadcasts sent: a time row before each group of broadcasts, then one row per broadcast
 * listing its targets, what was sent and its time.
 */
public class BroadcastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_TIME = 1;
    private static final int TYPE_MESSAGE = 2;
    private final Context context;
    private final List<BroadcastBaseMessage> messages = new ArrayList<>();

    public BroadcastAdapter(Context context, List<BroadcastBaseMessage> messages) {
        this.context = context;
        if (messages != null) {
            this.messages.addAll(messages);
        }
    }

    public void refreshData(List<BroadcastBaseMessage> messages) {
        this.messages.clear();
        if (messages != null) {
            this.messages.addAll(messages);
        }
        notifyDataSetChanged();
    }

    /** Drops the rows when the screen goes; the adapter shows nothing afterwards. */
    public void destroy() {
        messages.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Entries of class BroadcastTimestampMessage become time rows, and every other entry
        // becomes a message row.
        return messages.get(position) instanceof BroadcastTimestampMessage ? TYPE_TIME : TYPE_MESSAGE;
    }

    /**
     * A new formatter is built per call, in the device's locale and time zone.
     */
    private static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_TIME) {
            return new TimeViewHolder(inflater.inflate(app.im.R.layout.views_broadcast_time_item, parent, false));
        }
        return new MessageViewHolder(inflater.inflate(app.im.R.layout.views_broadcast_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BroadcastBaseMessage message = messages.get(position);
        if (holder instanceof TimeViewHolder) {
            ((TimeViewHolder) holder).time.setText(format(message.getTimestamp(), "yyyy-MM-dd"));
            return;
        }
        MessageViewHolder h = (MessageViewHolder) holder;
        List<String> targets = message.getSendTargets();
        // Null targets count as none. The text still shows, with a count of 0 and an empty name
        // list.
        int count = targets == null ? 0 : targets.size();
        List<String> names = new ArrayList<>(); // as the chats list names them
        for (int i = 0; i < count; i++) {
            names.add(DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(targets.get(i)));
        }
        // The count and the names go into one string. Two targets give 2 and "Ann, Bo".
        h.targets.setText(context.getString(app.im.R.string.views_broadcast_targets, count, TextUtils.join(", ", names)));
        ChatMessage sent = message.getMessage(); // its text, else the file it carried
        // A null message shows nothing. A message that has neither text nor an attachment also
        // shows nothing.
        h.content.setText(sent == null ? "" : !TextUtils.isEmpty(sent.getContent()) ? sent.getContent()
                : sent.getAttachment() == null ? "" : sent.getAttachment().getFilename());
        h.time.setText(format(message.getTimestamp(), "HH:mm"));
        // Each message row is tagged with its entry so that code outside the adapter can read it
        // from the view.
        h.itemView.setTag(message);
    }

    static class TimeViewHolder extends RecyclerView.ViewHolder {
        final TextView time;

        TimeViewHolder(@NonNull View itemView) {
            super(itemView);
            time = itemView.findViewById(app.im.R.id.views_broadcast_time);
        }
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final TextView targets;
        final TextView content;
        final TextView time;

        MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            targets = itemView.findViewById(app.im.R.id.views_broadcast_targets);
            content = itemView.findViewById(app.im.R.id.views_broadcast_content);
            time = itemView.findViewById(app.im.R.id.views_broadcast_time);
        }
    }
}
