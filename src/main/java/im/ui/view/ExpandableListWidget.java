package im.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * An expandable list nested in another list's row: it takes the height of all its rows, so the
 * outer list scrolls it as one row, up to the number of top-level items it was made for (when
 * more arrive later, it shows that many and scrolls the rest).
 */
public class ExpandableListWidget extends ExpandableListView {
    /** The number of top-level items it was made for; 0 or less for no limit. */
    private final int itemCount;

    public ExpandableListWidget(Context context, int itemCount) {
        super(context);
        this.itemCount = itemCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
        int height = getMeasuredHeight();
        int count = getExpandableListAdapter() == null ? 0 : getExpandableListAdapter().getGroupCount();
        if (itemCount > 0 && count > itemCount) {
            height = height * itemCount / count;
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
