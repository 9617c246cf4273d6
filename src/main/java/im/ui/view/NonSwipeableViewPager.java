package im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose pages change only through code (tabs), not by swiping, unless swiping is
 * switched on with setSwipe(true).
 */
public class NonSwipeableViewPager extends ViewPager {
    private boolean swipe = false;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** ViewPager takes no default style; defStyleAttr is ignored. */
    public NonSwipeableViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    public void setSwipe(boolean swipe) {
        this.swipe = swipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipe && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipe && super.onTouchEvent(ev);
    }

    /** Switches pages without the sliding animation, as a tab would. */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, swipe);
    }
}
