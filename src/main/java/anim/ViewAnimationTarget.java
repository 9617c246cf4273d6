package anim;

import android.view.View;
import android.view.ViewGroup;

/**
 * Animation target around a view: an ObjectAnimator sets its size, bottom margin and position by
 * property name ("width", "height", "marginBottom", "XMustBePositive", "YMustBePositive").
 */
public class ViewAnimationTarget {
    private final View target;

    public ViewAnimationTarget(View target) {
        this.target = target;
    }

    public int getWidth() {
        return target.getLayoutParams().width;
    }

    public void setWidth(int width) {
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        lp.width = width;
        target.setLayoutParams(lp);
    }

    public int getHeight() {
        return target.getLayoutParams().height;
    }

    public void setHeight(int height) {
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        lp.height = height;
        target.setLayoutParams(lp);
    }

    public int getMarginBottom() {
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        return lp instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) lp).bottomMargin : 0;
    }

    public void setMarginBottom(int margin) {
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).bottomMargin = margin;
            target.setLayoutParams(lp);
        }
    }

    public float getXMustBePositive() {
        return target.getX();
    }

    /** Moves the view to x, never left of the parent's edge. */
    public void setXMustBePositive(float x) {
        target.setX(Math.max(0f, x));
    }

    public float getYMustBePositive() {
        return target.getY();
    }

    /** Moves the view to y, never above the parent's edge. */
    public void setYMustBePositive(float y) {
        target.setY(Math.max(0f, y));
    }
}
