package listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ListenersTest {
    private static void type(EditText edit, String chars) {
        for (char c : chars.toCharArray()) {
            edit.getText().insert(edit.getSelectionEnd(), String.valueOf(c));
        }
    }

    private static void backspace(EditText edit) {
        int end = edit.getSelectionEnd();
        edit.getText().delete(end - 1, end);
    }

    @Test
    public void phoneNumberIsGroupedAsTyped() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.addTextChangedListener(new PhoneTextWatcher(edit));
        type(edit, "138");
        assertEquals("138", edit.getText().toString());
        type(edit, "1");
        assertEquals("138 1", edit.getText().toString());
        assertEquals(5, edit.getSelectionEnd());
        type(edit, "2345678");
        assertEquals("138 1234 5678", edit.getText().toString());
        assertEquals(13, edit.getSelectionEnd());
        // The digits the login screen reads back.
        assertEquals("13812345678", edit.getText().toString().replaceAll("\\s*", ""));
    }

    @Test
    public void deletingASpaceDeletesTheDigitBeforeIt() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.addTextChangedListener(new PhoneTextWatcher(edit));
        type(edit, "1381");
        edit.setSelection(4);
        backspace(edit);
        assertEquals("131", edit.getText().toString());
        assertEquals(2, edit.getSelectionEnd());
    }

    @Test
    public void pastedNumberIsRegrouped() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.addTextChangedListener(new PhoneTextWatcher(edit));
        edit.setText("1381234 5678");
        assertEquals("138 1234 5678", edit.getText().toString());
    }

    @Test
    public void doubleClickActsOnce() {
        int[] clicks = {0};
        NoDoubleClickListener listener = new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                clicks[0]++;
            }
        };
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(listener);
        view.performClick();
        view.performClick();
        assertEquals(1, clicks[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        assertEquals(2, clicks[0]);
    }

    @Test
    public void itemClicksAreIgnoredWhenTooFastOrClosing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] ignored = new boolean[4];
        ItemClickListener listener = new ItemClickListener(activity) {
            int n;

            @Override
            public void onClick(View v) {
                ignored[n++] = isIgnoreClick();
            }
        };
        View view = new View(activity);
        view.setOnClickListener(listener);
        view.performClick();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.finish();
        view.performClick();
        assertFalse(ignored[0]);
        assertTrue(ignored[1]);
        assertFalse(ignored[2]);
        assertTrue(ignored[3]);
    }
}
