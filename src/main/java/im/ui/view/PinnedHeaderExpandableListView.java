/*
 * Keeps a header view that is not a child of the list: it is measured in onMeasure, sized in
 * onLayout, drawn over the rows in dispatchDraw, and given its taps in dispatchTouchEvent. The
 * list registers itself as its own scroll listener; each scroll finds the group at the top, asks
 * the OnHeaderUpdateListener to fill the header, and places the header at an offset that lets the
 * next group's title push it up. Scroll callbacks then go on to the caller's listener. The header
 * exists only once setOnHeaderUpdateListener has been given a listener; while headerView is null,
 * every header step is skipped.
 */
package im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that keeps the title of the group at the top pinned while that group's
 * children scroll under it; the next group's title pushes it up. A tap on the pinned title
 * expands or collapses that group.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {
    /** Supplies the pinned header view and fills it for the group at the top. */
    public interface OnHeaderUpdateListener {
        View getPinnedHeader();

        void updatePinnedHeader(View headerView, int firstVisibleGroupPos);
    }

    private View headerView;
    private int headerWidth;
    private int headerHeight;
    private OnHeaderUpdateListener headerUpdateListener;
    private OnScrollListener scrollListener;
    private boolean touchOnHeader;

    public PinnedHeaderExpandableListView(Context context) {
        super(context);
        // Goes through super so the list really registers itself; calling the override below would
        // only store this view in scrollListener, and onScroll would then never fire.
        super.setOnScrollListener(this);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnScrollListener(this);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The caller's listener is kept here, not installed, so the list's own listener stays in
        // place; onScrollStateChanged and onScroll pass each callback on to it.
        scrollListener = l;
    }

    public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
        headerUpdateListener = listener;
        // A null listener removes the header, so the draw, touch and refresh steps all skip it
        // from then on.
        if (listener == null) {
            headerView = null;
            headerWidth = headerHeight = 0;
            return;
        }
        headerView = listener.getPinnedHeader();
        int firstGroup = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
        listener.updatePinnedHeader(headerView, firstGroup);
        // A new layout pass makes onMeasure measure the new header before it is drawn.
        requestLayout();
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView == null) {
            return;
        }
        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        // A fixed positive height in the header's layout params is measured exactly; wrap_content,
        // match_parent (negative constants), zero or no params let it take its natural height. The
        // width always matches the list.
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        headerView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), heightSpec);
        headerWidth = headerView.getMeasuredWidth();
        headerHeight = headerView.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            // Keeps the header's current top, the push-up offset set by refreshHeader, so a
            // relayout changes only its size and does not snap it back to zero.
            int top = headerView.getTop();
            headerView.layout(0, top, headerWidth, top + headerHeight);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so the header covers the rows that scroll under it.
        if (headerView != null && headerView.getVisibility() == VISIBLE) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (headerView != null && headerView.getVisibility() == VISIBLE) {
            // Only the vertical band is tested, because the header spans the list's full width.
            boolean inHeader = ev.getY() >= headerView.getTop() && ev.getY() <= headerView.getBottom();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A press that starts in the header claims the whole gesture: later events are
                    // swallowed until the finger lifts, so the rows beneath neither scroll nor
                    // take a click.
                    touchOnHeader = inHeader;
                    if (inHeader) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap counts only when it both starts and ends on the header; lifting
                    // outside it drops the tap and gives the event back to the list.
                    if (touchOnHeader && inHeader) {
                        touchOnHeader = false;
                        toggleTopGroup();
                        return true;
                    }
                    touchOnHeader = false;
                    break;
                default:
                    if (touchOnHeader) {
                        return true;
                    }
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void toggleTopGroup() {
        int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
        if (group < 0) {
            return;
        }
        if (isGroupExpanded(group)) {
            collapseGroup(group);
            // After a collapse the group's title is moved to the top, so the list shows it rather
            // than leaving the view where the removed children used to be.
            setSelectedGroup(group);
        } else {
            expandGroup(group);
        }
        refreshHeader();
    }

    private void refreshHeader() {
        if (headerView == null || headerUpdateListener == null) {
            return;
        }
        int firstPos = getFirstVisiblePosition();
        int group = getPackedPositionGroup(getExpandableListPosition(firstPos));
        // When the top row belongs to no group, for example a list header row, there is nothing to
        // pin and the header is hidden.
        if (group < 0) {
            headerView.setVisibility(GONE);
            return;
        }
        headerView.setVisibility(VISIBLE);
        headerUpdateListener.updatePinnedHeader(headerView, group);
        int offset = 0;
        // Looks for the next group's title among the rows on screen; its child index is its flat
        // position minus the first visible one, and the three checks keep that index inside the
        // visible children.
        int nextGroupPos = getFlatListPosition(getPackedPositionForGroup(group + 1));
        int nextIndex = nextGroupPos - firstPos;
        if (nextGroupPos >= 0 && nextIndex >= 0 && nextIndex < getChildCount()) {
            View next = getChildAt(nextIndex);
            if (next.getTop() < headerHeight) {
                // For example, with headerHeight 48 and the next title's top at 30, offset is -18:
                // the header is laid from -18 to 30, so its bottom rests on that title. A title at
                // 48 or lower leaves the offset at 0.
                offset = next.getTop() - headerHeight;
            }
        }
        headerView.layout(0, offset, headerWidth, offset + headerHeight);
        invalidate();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With no items there are no groups to read, so the header is not refreshed, though the
        // caller's listener is still called.
        if (totalItemCount > 0) {
            refreshHeader();
        }
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
