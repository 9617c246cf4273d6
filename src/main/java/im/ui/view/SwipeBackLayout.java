/*
 * Moves the window's first decor child into itself and lets a ViewDragHelper drag that child
 * horizontally. The helper captures the content only when a touch starts at the left edge and the
 * gesture is enabled. On release the callback settles the content back to 0 or fully out to the
 * width, and computeScroll keeps that settling running frame by frame. When the content reaches
 * the full width, the position callback finishes the activity with no transition;
 * scrollToFinishActivity drives the same path without a touch. No drag can be captured until
 * attachToActivity has set content.
 */
package im.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

/**
 * Wraps an activity's content so that a drag from the left edge slides the screen away and
 * finishes the activity.
 */
public class SwipeBackLayout extends FrameLayout {
    /** Past this share of the width, a released drag finishes the activity. */
    private static final float FINISH_THRESHOLD = 0.3f;

    private final ViewDragHelper dragHelper;
    private Activity activity;
    private View content;
    private boolean enable = true;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Captures only the moved-in content, and only for a pointer that began on the
                // left edge tracked since construction.
                return enable && child == content && dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps the content between its resting place and fully off screen to the right,
                // so it can never move left.
                return Math.max(0, Math.min(left, getWidth()));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getWidth();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // Slides out on either distance or a rightward fling: on a 1000 px wide layout,
                // releasing at left 301, or with any positive x velocity, finishes; releasing at
                // left 300 with no rightward velocity returns.
                int target = releasedChild.getLeft() > getWidth() * FINISH_THRESHOLD || xvel > 0 ? getWidth() : 0;
                dragHelper.settleCapturedViewAt(target, 0);
                // Invalidating starts the computeScroll loop that carries the settle.
                invalidate();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                // The isFinishing check stops finish from being called again by later position
                // updates at the edge.
                if (left >= getWidth() && activity != null && !activity.isFinishing()) {
                    activity.finish();
                    // Zero animations skip the window transition, since the screen has already
                    // slid away.
                    activity.overridePendingTransition(0, 0);
                }
            }
        });
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    /** Moves the activity's decor content into this layout. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's first child moves into this layout and this layout takes its place in the
        // decor, so the whole window content slides.
        View decorChild = decor.getChildAt(0);
        decor.removeView(decorChild);
        addView(decorChild);
        content = decorChild;
        decor.addView(this);
    }

    public void setEnableGesture(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnableGesture() {
        return enable;
    }

    /** Slides the content out to the right; the activity finishes when it is gone. */
    public void scrollToFinishActivity() {
        // With no attached content there is nothing to slide, so the activity finishes at once.
        if (content == null) {
            if (activity != null) activity.finish();
            return;
        }
        // Ends at x equal to the width, which the position callback turns into finishing the
        // activity.
        dragHelper.smoothSlideViewTo(content, getWidth(), 0);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return enable && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With the gesture off, touches get the default handling and the intercept above lets
        // children keep them.
        if (!enable) return super.onTouchEvent(event);
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        // Keeps the settle going each frame until the helper reports it is done.
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }
}
