package im.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * An expandable list nested in another list's row: it measures to its full height, so the outer
 * list scrolls it as one row.
 */
public class ExpandableListWidget extends ExpandableListView {
    /** The number of top-level items it was made for. */
    private final int itemCount;

    public ExpandableListWidget(Context context, int itemCount) {
        super(context);
        this.itemCount = itemCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
