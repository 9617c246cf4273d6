package app.im;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import org.robolectric.Shadows;

import java.time.Duration;

/** Taps views as a user would: only views that are shown, have a size and lie in the window. */
public final class Taps {
    private Taps() {
    }

    /** Runs the main looper past the next frame, so that views are laid out. */
    public static void frame() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Scrolls the view into the window, as a user would, and taps it. */
    public static void on(View v) {
        frame();
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        frame();
        assertReachable(v);
        v.performClick();
        frame();
    }

    /** The view is shown, has a size and lies in the window. */
    public static void assertReachable(View v) {
        assertTrue(v + " can't be reached", v.isShown() && v.getWidth() > 0 && v.getHeight() > 0
                && v.getGlobalVisibleRect(new Rect()));
    }

    /** Scrolls the list to the row at the position, as a user would, and taps it. */
    public static void row(AbsListView list, int position) {
        list.setSelection(position);
        frame();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue("row " + position + " not laid out", row != null);
        assertTrue(row.isShown() && row.getHeight() > 0 && row.getGlobalVisibleRect(new Rect()));
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        frame();
    }
}
