/*
 * Stacks a menu child under a content child and opens the menu by changing the content's
 * translationX rather than re-laying the children. menuShowing is the one open or closed flag.
 * slideTo sets it at once and then moves towards it, onLayout reapplies it after each layout, and
 * the touch handlers read it to decide whether a tap closes the drawer. A drag starts in
 * onInterceptTouchEvent or onTouchEvent once horizontal motion passes the touch slop. onTouchEvent
 * then follows the finger within the open range and, on release, settles open or closed depending
 * on whether the content passed half the open offset.
 */
package im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Side drawer: its first child is the menu, its second the content. Opening slides the content
 * aside to show the menu under it (by toggle() or, while sliding is enabled, by a horizontal drag);
 * a tap on the uncovered content closes it.
 */
public class SlidingMenu extends FrameLayout {
    private static final long ANIMATION_MS = 250;
    /**
     * True when the menu is open or sliding open; it is set before any animation finishes.
     */
    private boolean menuShowing;
    private boolean slidingEnabled = true;
    /**
     * Gesture start point and the content's translation at that moment; a drag moves the content
     * by the finger's x distance from downX, added to startTranslation.
     */
    private float downX;
    private float downY;
    private float startTranslation;
    /**
     * Set once horizontal movement passes the slop, by either touch handler; cleared on each down
     * and after each release.
     */
    private boolean dragging;
    private final int touchSlop;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View menu() {
        // Both children are returned only when at least two exist, so a null menu also means a
        // null content and callers check only one of them.
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View content() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /** How far the content moves aside: four fifths of the width, to the end side. */
    private float openOffset() {
        float offset = getWidth() * 0.8f;
        // In right-to-left layouts the content moves left, so the offset is negative: a width of
        // 1000 gives +800, or -800 in RTL.
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? -offset : offset;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View menu = menu();
        View content = content();
        if (menu == null) {
            return;
        }
        // Reapplies the stored state after each layout, because a width change alters openOffset.
        menu.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        content.setTranslationX(menuShowing ? openOffset() : 0f);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /** Opens the menu when it is closed and closes it when it is open, with the slide animation. */
    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        slideTo(!menuShowing, animate);
    }

    private void slideTo(boolean show, boolean animate) {
        View menu = menu();
        View content = content();
        menuShowing = show;
        if (menu == null) {
            return;
        }
        float target = show ? openOffset() : 0f;
        // The menu is made visible before sliding in either direction so it stays visible while
        // the content moves over it.
        menu.setVisibility(VISIBLE);
        // Stops any slide in progress so the new one starts from the content's current position.
        content.animate().cancel();
        if (animate) {
            // The end action reads menuShowing when the animation ends, not show, so the menu's
            // visibility follows whichever state was set last.
            content.animate().translationX(target).setDuration(ANIMATION_MS)
                    .withEndAction(() -> menu.setVisibility(menuShowing ? VISIBLE : INVISIBLE)).start();
        } else {
            content.setTranslationX(target);
            menu.setVisibility(show ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View content = content();
        if (content == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startTranslation = content.getTranslationX();
                dragging = false;
                // A touch on the uncovered content while the menu is open belongs to the drawer.
                return menuShowing && isOnContent(ev.getX());
            case MotionEvent.ACTION_MOVE:
                // A drag starts only when horizontal travel exceeds both the slop and the vertical
                // travel, which leaves mostly vertical moves to the children.
                if (slidingEnabled && Math.abs(ev.getX() - downX) > touchSlop
                        && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private boolean isOnContent(float x) {
        View content = content();
        // The content's visible left edge includes its translation, so when the menu is open this
        // tests the part that was moved aside.
        float left = content.getLeft() + content.getTranslationX();
        return x >= left && x <= left + content.getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = content();
        if (content == null) {
            return super.onTouchEvent(ev);
        }
        // Read on every event because it depends on the current width and layout direction.
        float open = openOffset();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down keeps the later events of this gesture in this handler.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!slidingEnabled) {
                    return true;
                }
                // Covers gestures taken over at the down, such as a touch on open content, where
                // the intercept's slop check never ran.
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Follows the finger from the translation at the down, then clamps between
                    // closed (0) and open; the clamp order flips for a negative RTL offset. With
                    // open 800 and a start of 800, moving -300 gives 500, while moving +100 gives
                    // 900, which is clamped to 800.
                    float t = startTranslation + ev.getX() - downX;
                    t = open > 0 ? Math.max(0f, Math.min(open, t)) : Math.min(0f, Math.max(open, t));
                    menu().setVisibility(VISIBLE);
                    content.setTranslationX(t);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Released past half the open distance it opens, otherwise it closes: with
                    // open 800, a translation of 450 opens and one of 350 closes.
                    slideTo(Math.abs(content.getTranslationX()) > Math.abs(open) / 2f, true);
                } else if (menuShowing) {
                    slideTo(false, true);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
