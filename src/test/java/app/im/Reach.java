package app.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import java.time.Duration;

/**
 * What a user can act on: a view that is shown, has a size and lies in its window once the user
 * has scrolled to it (isShown alone holds for a view of no size or one below the window).
 */
public final class Reach {
    private Reach() {
    }

    /** Runs the main looper past the next frame, so that views are laid out. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Scrolls to the view as a user would and checks that it can be seen; returns it. */
    public static <T extends View> T shown(T view) {
        frame(); // lays the window out
        boolean named = view.getId() != View.NO_ID && view.getId() >>> 24 != 0; // a resource id, not a generated one
        String name = named ? view.getResources().getResourceEntryName(view.getId()) : view.toString();
        assertTrue(name + " is not shown", view.isShown());
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(name + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(name + " lies outside the window", view.getGlobalVisibleRect(new Rect()));
        return view;
    }

    /** Taps the view once a user can see it. */
    public static void tap(View view) {
        shown(view).performClick();
        frame();
    }

    /** Types the text into the field once a user can see it. */
    public static void type(TextView field, String text) {
        shown(field).setText(text);
    }

    /** Scrolls the list to the row and taps it where the list shows it. */
    public static void tapRow(AbsListView list, int position) {
        shown(list).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue("row " + position + " is not in the list", row != null);
        list.performItemClick(shown(row), position, list.getItemIdAtPosition(position));
        frame();
    }
}
