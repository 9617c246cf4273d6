/*
 * Turns a caller-owned list of LockMenuItem rows into text rows, inflating one layout per new row
 * and reusing rows the list hands back. An item's type only decides the text color here: grey for
 * TYPE_CANCEL, the normal menu color for every other type. A null list counts as empty.
 */
package im.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Rows of the app lock menu: the lock modes to choose from and a cancel row, shown apart in grey.
 */
public class LockMenuAdapter extends BaseAdapter {
    /** One row of the lock menu: its kind and its text. */
    public static class LockMenuItem {
        /**
         * Of these kinds, this file tests only TYPE_CANCEL.
         */
        public static final int TYPE_DEFAULT = 0;
        public static final int TYPE_PATTERN = 1;
        public static final int TYPE_CLOSE = 2;
        public static final int TYPE_CANCEL = 3;

        public final int type;
        public final String text;

        public LockMenuItem(int type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private final List<LockMenuItem> items;
    private final Context context;

    public LockMenuAdapter(List<LockMenuItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public LockMenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(app.im.R.layout.views_lock_menu_item, parent, false);
        }
        LockMenuItem item = getItem(position);
        TextView text = convertView.findViewById(app.im.R.id.views_menu_item_text);
        text.setText(item.text);
        // The color is set on every bind, not just for cancel, so a recycled row that showed the
        // cancel item returns to the normal color.
        text.setTextColor(ContextCompat.getColor(context, item.type == LockMenuItem.TYPE_CANCEL
                ? app.im.R.color.views_menu_cancel_text : app.im.R.color.views_menu_text));
        return convertView;
    }
}
