/*
 * Binds a list of classify items to rows that each show a title and a count, reusing inflated rows
 * through a holder stored in each row's tag. setData replaces the backing items, and getView picks
 * each title by directory id. The two listeners given to the setters are attached to every row's
 * container on each bind.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MiYunClassifyListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Raw list of AsimMiYunClassifyItem objects. getView casts every element to that type, so it
     * should only be filled through setData.
     */
    private List data = new ArrayList();

    private View.OnClickListener clickListener;

    private View.OnLongClickListener longClickListener;

    public MiYunClassifyListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClassifyItemHolder holder;
        AsimMiYunClassifyItem item = (AsimMiYunClassifyItem) getItem(position);
        // The first use of a row inflates the layout and caches its three views in a holder.
        // Recycled rows take that holder back from the tag, so findViewById runs once per row
        // view.
        if (convertView == null) {
            holder = new ClassifyItemHolder();
            convertView = inflater.inflate(R.layout.miyun_classify_item, parent, false);

            holder.itemView = convertView.findViewById(R.id.miyun_classify_item_view);
            holder.titleView = convertView.findViewById(R.id.miyun_classify_item_title);
            holder.countView = convertView.findViewById(R.id.miyun_classify_item_count);
            convertView.setTag(holder);
        } else {
            holder = (ClassifyItemHolder) convertView.getTag();
        }
        // The item is tagged on every bind, so after recycling the tag refers to the item now
        // shown, not to the one the row held before.
        holder.titleView.setTag(item);
        // Directory ids 0 and 1 show fixed localized titles instead of the stored name. Any other
        // id, for example 7, shows getName().
        if (item.getDirectoryId() == 0){
            holder.titleView.setText(ResourceUtils.getString(holder.titleView.getContext(),R.string.miyun_classify_default));
        }else if (item.getDirectoryId() == 1){
            holder.titleView.setText(ResourceUtils.getString(holder.titleView.getContext(),R.string.miyun_classify_collection));
        }else {
            holder.titleView.setText(item.getName());
        }
        holder.titleView.setSingleLine();
        // valueOf("END") resolves to TruncateAt.END, so a long title stays on one line and ends in
        // an ellipsis.
        holder.titleView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        holder.countView.setText(ResourceUtils.getString(holder.countView.getContext(),R.string.left_bracket_number_right_bracket,item.getCount()));
        // Listeners are set on every bind because rows are recycled. All rows share the same
        // listener instances, and a null listener clears whatever the row had before.
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnLongClickListener(longClickListener);
        return convertView;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setData(ArrayList<AsimMiYunClassifyItem> data) {
        // The element references are copied into the adapter's own list, so later changes to the
        // caller's list do not affect it. No change notification is sent here.
        this.data.clear();
        this.data.addAll(data);
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    private class ClassifyItemHolder {
        LinearLayout itemView;
        TextView titleView;
        TextView countView;
    }
}
