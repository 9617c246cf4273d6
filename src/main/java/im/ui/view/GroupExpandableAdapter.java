/*
 * Adapts two parallel lists to an expandable list: section i takes its title from titles.get(i)
 * and its rows from children.get(i). The counts tolerate a null list of titles, a null list of
 * children, a section with no matching child list and a null entry, all of which count as empty.
 * getGroup and getChild have no such guard, so they rely on being asked only for positions within
 * those counts. Section headers show an up arrow when open and a down arrow when closed.
 */
package im.ui.view;

import ak.im.module.Group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The groups of the contacts screen in two sections (groups owned or managed, groups joined):
 * each section title with its count, and one row per group under it.
 */
public class GroupExpandableAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> titles;
    /**
     * Matched to titles by index; this list may be shorter than titles or hold null entries.
     */
    private final List<? extends List<Group>> children;

    public GroupExpandableAdapter(Context context, List<String> titles, List<? extends List<Group>> children) {
        this.context = context;
        this.titles = titles;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return titles == null ? 0 : titles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A title with no child list at its index shows as an empty section instead of throwing an
        // IndexOutOfBoundsException.
        if (children == null || groupPosition >= children.size() || children.get(groupPosition) == null) {
            return 0;
        }
        return children.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return titles.get(groupPosition);
    }

    @Override
    public Group getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the child position, so ids repeat across sections; hasStableIds returns false, so
        // the list does not treat them as lasting identities.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(app.im.R.layout.views_section_title_item, parent, false);
        }
        TextView title = convertView.findViewById(app.im.R.id.views_section_title);
        title.setText(getGroup(groupPosition));
        // The arrow is redrawn on every bind, so a recycled header view never keeps the state of
        // another section.
        title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                isExpanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float, 0);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(app.im.R.layout.views_group_item, parent, false);
        }
        // The row's name view carries its Group as a tag, so code holding the view can read back
        // the group it shows.
        convertView.findViewById(app.im.R.id.group_name).setTag(getChild(groupPosition, childPosition));
        ((TextView) convertView.findViewById(app.im.R.id.group_name)).setText(getChild(groupPosition, childPosition).getNickName());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
