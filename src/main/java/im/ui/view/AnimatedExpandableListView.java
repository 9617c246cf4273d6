package im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An expandable list whose adapter supplies its child rows through getRealChildView and
 * getRealChildrenCount; groups open and close through expandGroupWithAnimation and
 * collapseGroupWithAnimation.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Opens the group and scrolls so that it shows; returns whether it was closed before. */
    public boolean expandGroupWithAnimation(int groupPos) {
        boolean result = expandGroup(groupPos);
        smoothScrollToPosition(getFlatListPosition(getPackedPositionForGroup(groupPos)));
        return result;
    }

    /** Closes the group; returns whether it was open before. */
    public boolean collapseGroupWithAnimation(int groupPos) {
        return collapseGroup(groupPos);
    }

    /** Told when an item of a child row's swipe menu is tapped. */
    public interface OnSwipeMenuItemClickListener {
        void onMenuItemClick(int groupPosition, int childPosition, SwipeMenu menu, int index);
    }

    /** An adapter whose child rows come from getRealChildView and getRealChildrenCount. */
    public abstract static class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
