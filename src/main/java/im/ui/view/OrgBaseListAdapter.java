package im.ui.view;

import ak.im.module.BaseNode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the organisation tree lists: shows a list of tree nodes, one row per node, and reports
 * row clicks as node clicks. Subclasses build the rows.
 */
public abstract class OrgBaseListAdapter extends BaseAdapter {
    /** Called when a node's row is clicked. */
    public interface OnTreeNodeClickListener {
        void onClick(BaseNode node, int position);
    }

    protected final LayoutInflater inflater;
    /** The nodes shown, in order. */
    protected List<Object> nodes;
    private OnTreeNodeClickListener onTreeNodeClickListener;

    public OrgBaseListAdapter(ListView listView, Context context, List<Object> dataList, int listStyle)
            throws IllegalArgumentException, IllegalAccessException {
        if (listView == null || context == null) {
            throw new IllegalArgumentException("list view and context are required");
        }
        this.inflater = LayoutInflater.from(context);
        this.nodes = dataList == null ? new ArrayList<>() : dataList;
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (onTreeNodeClickListener != null && position >= 0 && position < nodes.size()) {
                onTreeNodeClickListener.onClick((BaseNode) nodes.get(position), position);
            }
        });
    }

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener) {
        this.onTreeNodeClickListener = listener;
    }

    /** Shows these nodes in place of the current ones. */
    @SuppressWarnings("unchecked")
    public void refreshData(List data) {
        nodes = data == null ? new ArrayList<>() : (List<Object>) data;
        notifyDataSetChanged();
    }

    /** Builds (or rebinds) the row of one node. */
    public abstract View getConvertView(BaseNode node, int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public Object getItem(int position) {
        return nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** User nodes (mObj set) and department nodes use different rows. */
    @Override
    public int getItemViewType(int position) {
        return ((BaseNode) nodes.get(position)).mObj != null ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getConvertView((BaseNode) nodes.get(position), position, convertView, parent);
    }
}
