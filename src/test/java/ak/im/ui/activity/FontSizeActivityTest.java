/*
 * Opens the font size screen through the settings menus, taps the far right end of the size bar
 * and leaves through the back button. It then checks three things: the app restarts at the main
 * screen, the stored font size is 1.35, and a second visit runs at a font scale of 1.35 with its
 * sample text drawn larger than before.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.settings.SettingsActivity;
import ak.im.ui.activity.settings.SystemSettingActivity;
import app.im.R;
import app.im.Reach;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chosen font size is kept and every screen opened after it (the chat's too) is drawn at it. */
@RunWith(RobolectricTestRunner.class)
public class FontSizeActivityTest {

    /** Settings → language and font size → font size. */
    private static FontSizeActivity open() {
        // Robolectric records started intents instead of launching them, so each screen is built
        // from the intent the screen before it left behind.
        SettingsActivity menu = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Reach.tap(menu.findViewById(app.im.R.id.settings_system));
        SystemSettingActivity system = Robolectric.buildActivity(SystemSettingActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        TextView row = system.findViewById(R.id.font_size);
        // The row's label is checked before the tap, so the test fails here if the font_size id
        // points at some other row.
        assertEquals("Font size", row.getText().toString());
        Reach.tap(row);
        return Robolectric.buildActivity(FontSizeActivity.class, shadowOf(system).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theLargestSizeIsKeptAndUsedByTheNextScreens() {
        FontSizeActivity screen = open();
        // The sample text's size at the old scale, compared at the end with the size drawn after
        // the change.
        float before = ((TextView) screen.findViewById(R.id.font_text_me)).getTextSize();
        View bar = screen.findViewById(R.id.SetTextSizeView);
        // Gives the bar a fixed 720 by 120 size, so x = 719 is its last pixel on the right, the
        // largest step.
        bar.layout(0, 0, 720, 120);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, with no move between them, make a tap; y = 60 is the
        // bar's vertical middle.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 719, 60, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 719, 60, 0));
        screen.findViewById(R.id.tv_title_back).performClick();

        // The choice ends in a restart at MainActivity, so every screen opened afterwards is
        // created with the new scale.
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(1.35f, AppConfigManager.getInstance().getFontSize(), 0.001f);
        FontSizeActivity again = open();
        assertEquals(1.35f, again.getResources().getConfiguration().fontScale, 0.001f);
        assertTrue(((TextView) again.findViewById(R.id.font_text_me)).getTextSize() > before);
    }
}
