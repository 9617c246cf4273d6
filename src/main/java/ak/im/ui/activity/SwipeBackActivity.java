/*
 * Creates a SwipeBackLayout in onCreate and attaches it in onPostCreate, which runs after
 * subclasses' onCreate has set the content view. Each of the three SwipeBackHost methods only
 * forwards to that layout.
 */
package ak.im.ui.activity;

import android.os.Bundle;

import im.ui.view.SwipeBackLayout;

/**
 * Base of most screens: an ActivitySupport that the user can swipe away from the left edge.
 */
public class SwipeBackActivity extends ActivitySupport implements SwipeBackHost {
    /**
     * Null until onCreate runs; the host methods assume it already has.
     */
    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Attaching in onPostCreate rather than onCreate means the subclass's content view is
        // already set when the layout attaches.
        swipeBackLayout.attachToActivity(this);
    }

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        swipeBackLayout.setEnableGesture(enable);
    }

    @Override
    public void scrollToFinishActivity() {
        swipeBackLayout.scrollToFinishActivity();
    }
}
