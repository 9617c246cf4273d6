/*
 * Builds one row per server id, showing the id with a tick on the one equal to currentId, and tags
 * the row view with its id so a click handler can read it from the row. hasSelected is worked out
 * once, in the constructor, from the list as it was then.
 */
package im.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The server ids to choose from, the current one ticked. Each row is tagged with its id;
 * hasSelected tells whether the current id is among them.
 */
public class ServerListAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> servers;
    private final String currentId;
    private final boolean hasSelected;

    public ServerListAdapter(Context context, List<String> servers, String currentId) {
        this.context = context;
        this.servers = servers;
        this.currentId = currentId;
        // A null list or a null currentId both give false.
        this.hasSelected = servers != null && currentId != null && servers.contains(currentId);
    }

    public boolean getHasSelected() {
        return hasSelected;
    }

    @Override
    public int getCount() {
        return servers == null ? 0 : servers.size();
    }

    @Override
    public String getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(app.im.R.layout.views_server_item, parent, false);
        }
        String id = getItem(position);
        TextView name = convertView.findViewById(app.im.R.id.views_server_id);
        ImageView tick = convertView.findViewById(app.im.R.id.views_server_tick);
        name.setText(id);
        // INVISIBLE rather than GONE keeps the tick's space in every row, and a recycled row has
        // its tick set again on every bind.
        tick.setVisibility(id.equals(currentId) ? View.VISIBLE : View.INVISIBLE);
        convertView.setTag(id);
        return convertView;
    }
}
