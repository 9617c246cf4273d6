/*
 * Lists place names, one row each, from a fixed array given at construction. The screen gets a new
 * adapter for each level.
 */
package im.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per place name of a level of the location picker (provinces, cities or areas).
 */
public class AddressListAdapter extends BaseAdapter {
    private final Context context;
    private final String[] names;

    public AddressListAdapter(Context context, String[] names) {
        this.context = context;
        this.names = names;
    }

    @Override
    public int getCount() {
        // A null array counts as no rows, so getItem is never asked for a row of it.
        return names == null ? 0 : names.length;
    }

    @Override
    public String getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // All rows share one layout, so any recycled view can be reused as it is.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(app.im.R.layout.views_address_item, parent, false);
        }
        TextView name = convertView.findViewById(app.im.R.id.views_address_name);
        name.setText(getItem(position));
        return convertView;
    }
}
