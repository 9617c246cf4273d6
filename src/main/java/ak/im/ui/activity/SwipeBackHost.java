/*
 * Contract for hosts that expose a SwipeBackLayout, toggle swipe-back and scroll to finish.
 */
package ak.im.ui.activity;

import im.ui.view.SwipeBackLayout;

public interface SwipeBackHost {

    SwipeBackLayout getSwipeBackLayout();

    void setSwipeBackEnable(boolean enable);

    void scrollToFinishActivity();
}
