package im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that takes the height of all its rows, for lists placed inside scrolling parents and
 * dialogs, but no more than a maximum: at most maxRows rows when a row count is given, and never
 * more than two thirds of the screen when it is built in code without a row count.
 */
public class MaxHeightListView extends ListView {
    private int maxRows;
    private int maxHeight;

    public MaxHeightListView(Context context) {
        super(context);
        maxHeight = context.getResources().getDisplayMetrics().heightPixels * 2 / 3;
    }

    /** maxRows: the number of rows shown before the list scrolls; 0 or less shows all rows. */
    public MaxHeightListView(Context context, int maxRows) {
        super(context);
        this.maxRows = maxRows;
    }

    public MaxHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        int height = getMeasuredHeight();
        ListAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (maxRows > 0 && count > maxRows) {
            height = height * maxRows / count;
        }
        if (maxHeight > 0) {
            height = Math.min(height, maxHeight);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
