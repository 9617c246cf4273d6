// Stand-in for PullRefreshLayout (not served): pulling the content down past a threshold while it
// is scrolled to the top starts a refresh, shown by a spinner until the app ends it. The
// library's drawing styles are not drawn.
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PullRefreshLayout extends FrameLayout {
    private final int touchSlop;
    private final float triggerDistance;
    private ProgressBar indicator;
    private OnRefreshListener onRefreshListener;
    private int refreshStyle;
    private boolean refreshing;
    private boolean dragging;
    private float downY;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 64 * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    /**
     * The style is stored but never read, so any value leaves the spinner unchanged; the library's
     * setRefreshStyle switches the refresh drawable to the chosen style.
     */
    public void setRefreshStyle(int refreshStyle) {
        this.refreshStyle = refreshStyle;
    }

    /** Shows or hides the refresh spinner; the app calls this with false when its refresh ends. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        ProgressBar bar = indicator();
        bar.setVisibility(refreshing ? VISIBLE : GONE);
        View target = target();
        if (target != null && !refreshing) {
            target.animate().translationY(0).start();
        }
    }

    private ProgressBar indicator() {
        if (indicator == null) {
            indicator = new ProgressBar(getContext());
            indicator.setIndeterminate(true);
            indicator.setVisibility(GONE);
            int size = (int) (40 * getResources().getDisplayMetrics().density);
            LayoutParams lp = new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lp.topMargin = size / 4;
            addView(indicator, lp);
        }
        return indicator;
    }

    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != indicator) {
                return child;
            }
        }
        return null;
    }

    private boolean canPull() {
        View target = target();
        return isEnabled() && !refreshing && target != null && !target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View target = target();
        if (target == null || refreshing) {
            return super.onTouchEvent(ev);
        }
        float offset = Math.max(0f, ev.getY() - downY) / 2f;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                target.setTranslationY(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && offset >= triggerDistance) {
                    target.animate().translationY(triggerDistance).start();
                    setRefreshing(true);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                } else {
                    target.animate().translationY(0).start();
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    /** Told when the user pulls to refresh. */
    public interface OnRefreshListener {
        void onRefresh();
    }
}
